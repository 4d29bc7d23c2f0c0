package com.cybetra.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AuthApi {

    // ── YouTube availability report ──────────────────────────────────────────

    suspend fun reportYoutubeUnavailable(accessToken: String, attemptId: Long, reasonCode: String): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "youtube/unavailable", JSONObject().put("attempt_id", attemptId).put("reason_code", reasonCode), accessToken)
    }

    // ── Quiz: submit ─────────────────────────────────────────────────────────

    suspend fun completeQuiz(accessToken: String, attemptId: Long, answers: List<Any?>): TaskAttempt = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        answers.forEach { ans ->
            arr.put(if (ans is List<*>) JSONArray(ans) else ans)
        }
        val body = JSONObject().put("answers", arr)
        request("POST", "attempts/$attemptId/interaction/complete", body, accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    // ── Quiz: progress checkpoint ────────────────────────────────────────────

    suspend fun saveQuizProgress(accessToken: String, attemptId: Long, answers: List<Any?>): JSONObject = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        answers.forEach { ans ->
            arr.put(
                when (ans) {
                    // Unanswered slots are written as explicit JSON null so later answers keep
                    // their positions in the array.
                    null -> JSONObject.NULL
                    is List<*> -> JSONArray(ans)
                    else -> ans
                }
            )
        }
        request("POST", "attempts/$attemptId/quiz-progress", JSONObject().put("answers", arr), accessToken)
    }

    // ── Text evidence submission ─────────────────────────────────────────────

    suspend fun submitTextEvidence(accessToken: String, attemptId: Long, evidence: String, controlWord: Boolean = false): TaskAttempt = withContext(Dispatchers.IO) {
        submitTextEvidenceWork(evidence, controlWord, attemptId, accessToken)
    }

    // ── Appeal ───────────────────────────────────────────────────────────────

    suspend fun appealTask(accessToken: String, attemptId: Long, reason: String): JSONObject = withContext(Dispatchers.IO) {
        // The reason is trimmed before sending, so surrounding whitespace never reaches the
        // server.
        request("POST", "attempts/$attemptId/appeal", JSONObject().put("reason", reason.trim()), accessToken)
    }

    // ── Evidence upload ───────────────────────────────────────────────────────

    suspend fun uploadTaskEvidence(context: Context, accessToken: String, attemptId: Long, uri: Uri, onProgress: (Int) -> Unit = {}): Long = withContext(Dispatchers.IO) {
        uploadTaskEvidenceWork(context, uri, attemptId, accessToken, onProgress)
    }

    suspend fun deleteTaskEvidence(accessToken: String, attemptId: Long, evidenceId: Long): JSONObject = withContext(Dispatchers.IO) {
        // Deletion goes through POST with an empty JSON body.
        request("POST", "attempts/$attemptId/evidence/$evidenceId/delete", JSONObject(), accessToken)
    }

    // ── Parsing helpers ──────────────────────────────────────────────────────

    internal suspend fun getAccount(accessToken: String): Account =
        request("GET", "me", accessToken = accessToken).getJSONObject("data").toAccount()

    internal fun JSONObject.toAccount(): Account {
        val profile = optJSONObject("profile")
        return Account(
            getLong("id"),
            getString("username"),
            getString("email"),
            !isNull("email_verified_at"),
            profile?.let {
                // All five profile fields must be filled. A missing "profile" object gives null,
                // which "== true" turns into false.
                it.filled("display_name") &&
                    it.filled("gender") &&
                    it.filled("date_of_birth") &&
                    it.filled("country") &&
                    it.filled("city")
            } == true
        )
    }

    /**
     * A key counts as filled only when present, not JSON null, and non-blank after trimming. The
     * literal text "null" also counts as empty.
     */
    private fun JSONObject.filled(key: String): Boolean = has(key) && !isNull(key) && optString(key).trim().let { it.isNotEmpty() && it != "null" }

    /**
     * "token" and "items" are required, so getString and getJSONArray throw JSONException if
     * either is missing.
     */
    private fun JSONObject.toCaptcha(): CaptchaChallenge {
        val arr = getJSONArray("items")
        return CaptchaChallenge(
            getString("token"),
            optString("action"),
            optString("difficulty"),
            optString("presentation", "coins"),
            optString("instruction"),
            optLong("expires_at"),
            (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                // Only "id" is required. Missing display fields become empty strings, and a
                // missing value becomes 0.
                CaptchaItem(
                    item.getString("id"),
                    item.optString("label"),
                    item.optString("symbol"),
                    item.optString("symbol_label"),
                    item.optString("rim"),
                    item.optString("rim_label"),
                    item.optInt("value")
                )
            }
        )
    }

    /**
     * All three token fields are required, and a missing one throws.
     */
    internal fun JSONObject.toTokens() = ApiTokens(
        getString("access_token"),
        getString("refresh_token"),
        getInt("expires_in")
    )

    /**
     * Nullable counts stay null when the key is absent or JSON null, because optInt would report
     * 0. The reward is read only when "reward_micros" or "reward_cents" is present and non-null,
     * otherwise it is 0. Blank or "null" difficulty and publishedAt become null.
     */
    private fun JSONObject.toEarningTask() = EarningTask(
        id = getLong("id"),
        title = getString("title"),
        description = getString("description"),
        instructions = getString("instructions"),
        rewardMicros = if (has("reward_micros") && !isNull("reward_micros") || has("reward_cents") && !isNull("reward_cents")) getMoneyMicros(this, "reward_cents") else 0L,
        timeLimitMinutes = getInt("time_limit_minutes"),
        categoryId = optLong("category_id"),
        categoryCode = optString("category_code"),
        categoryName = optString("category_name", "Other"),
        isTest = optInt("is_test") == 1,
        interaction = optJSONObject("interaction")?.toInteractionConfig(),
        difficulty = optString("difficulty").takeIf { it.isNotBlank() && it != "null" },
        availableSlots = if (has("available_slots") && !isNull("available_slots")) optInt("available_slots") else null,
        verificationMode = optString("verification_mode", "advertiser"),
        executionMode = optString("execution_mode", "single"),
        publishedAt = optString("published_at").takeIf { it.isNotBlank() && it != "null" },
        testQuestionCount = if (has("test_question_count") && !isNull("test_question_count")) optInt("test_question_count") else null,
        testPassingScore  = if (has("test_passing_score") && !isNull("test_passing_score")) optInt("test_passing_score") else null,
        testMaxAttempts   = if (has("test_max_attempts") && !isNull("test_max_attempts")) optInt("test_max_attempts") else null
    )

    /**
     * Order is kept, and one malformed element makes the whole conversion throw.
     */
    internal fun JSONArray.toEarningTasks() = (0 until length()).map { getJSONObject(it).toEarningTask() }

}
