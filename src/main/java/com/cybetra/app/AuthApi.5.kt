package com.cybetra.app

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AuthApi {

    /**
     * This throws if the response has no "data" object.
     */
    suspend fun startSurf(accessToken: String, taskId: Long, automatic: Boolean = false): TaskAttempt = withContext(Dispatchers.IO) {
        // The automatic flag picks "autosurf/start" over "surf/start". Both send the same body.
        val data = request("POST", "${if (automatic) "autosurf" else "surf"}/start", JSONObject().put("task_id", taskId), accessToken).getJSONObject("data")
        data.toTaskAttempt()
    }

    suspend fun earningCategories(
        language: String,
        accessToken: String? = null
    ): List<EarningCategory> = withContext(Dispatchers.IO) {
        val response = request(
            method = "GET",
            route = "earning/categories?locale=$language",
            accessToken = accessToken
        )
        val data = response.getJSONArray("data")
        // An empty array gives an empty list. A missing required field throws JSONException and
        // fails the whole call, not just that item.
        buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(
                    EarningCategory(
                        id = item.getLong("id"),
                        code = item.getString("code"),
                        name = item.getString("name"),
                        sortOrder = item.getInt("sort_order")
                    )
                )
            }
        }
    }


    suspend fun taskTypeCategories(language: String): List<TaskTypeCategory> = withContext(Dispatchers.IO) {
        val response = request("GET", "task/categories?locale=${Uri.encode(language)}")
        val data = response.getJSONArray("data")
        buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(TaskTypeCategory(item.getLong("id"), item.getString("code"), item.getString("name")))
            }
        }
    }

    suspend fun taskHistory(accessToken: String, language: String): List<ReviewedTaskAttempt> = withContext(Dispatchers.IO) {
        val response = request("GET", "attempts/history?locale=$language", accessToken = accessToken)
        val data = response.getJSONArray("data")
        buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                // optString can yield the text "null" for a JSON null, so blank and "null" both
                // map to Kotlin null. canAppeal counts as true when the field is absent. isTest is
                // true only for exactly 1.
                add(
                    ReviewedTaskAttempt(
                        id = item.getLong("id"),
                        status = item.getString("status"),
                        title = item.getString("title"),
                        categoryName = item.optString("category_name"),
                        submittedAt = item.optString("submitted_at"),
                        reviewedAt = item.optString("reviewed_at").takeIf { it.isNotBlank() && it != "null" },
                        reviewNote = item.optString("review_note").takeIf { it.isNotBlank() && it != "null" },
                        rewardMicros = item.getMoneyMicros("reward_cents"),
                        isTest = item.optInt("is_test") == 1,
                        appealStatus = item.optString("appeal_status").takeIf { it.isNotBlank() && it != "null" },
                        appealReason = item.optString("appeal_reason").takeIf { it.isNotBlank() && it != "null" },
                        appealReviewNote = item.optString("appeal_review_note").takeIf { it.isNotBlank() && it != "null" },
                        canAppeal = item.optInt("can_appeal", 1) == 1,
                        revisionRequested = item.optBoolean("revision_requested", false)
                    )
                )
            }
        }
    }

    suspend fun activeAttempt(accessToken: String, language: String): Pair<EarningTask, TaskAttempt>? = withContext(Dispatchers.IO) {
        // A missing or null "data" means there is no active attempt. It returns null before any
        // follow-up request.
        val data = request("GET", "attempts/active?locale=$language", accessToken = accessToken)
            .optJSONObject("data") ?: return@withContext null
        val attempt = TaskAttempt(
            id = data.getLong("attempt_id"),
            status = data.getString("attempt_status"),
            deadlineAt = data.optString("deadline_at"),
            rewardMicros = data.getMoneyMicros("reward_cents"),
            reviewNote = data.optString("review_note").takeIf { it.isNotBlank() && it != "null" },
            revisionRequested = data.optBoolean("revision_requested", false)
        )
        val progressJson = data.optJSONObject("interaction_progress")
        val interactionConfig = data.optJSONObject("interaction")?.toInteractionConfig()
        // Evidence and saved quiz answers are optional; a failed lookup falls back to an empty list.
        val evidenceIds = runCatching {
            // These lookups need attempt.id, so they run only after the attempt is parsed.
            val evidence = request("GET", "attempts/${attempt.id}/evidence", accessToken = accessToken).getJSONObject("data")
            val ids = evidence.getJSONArray("evidence_ids")
            (0 until ids.length()).map { ids.getLong(it) }
        }.getOrDefault(emptyList())
        // Saved answers are fetched only for the "tests" interaction kind. Other kinds make no
        // extra request and get an empty list.
        val quizAnswers = if (interactionConfig?.kind == "tests") {
            runCatching {
                val progress = request("GET", "attempts/${attempt.id}/quiz-progress", accessToken = accessToken).getJSONObject("data")
                val answers = progress.getJSONArray("answers")
                (0 until answers.length()).map { index ->
                    val value = answers.opt(index)
                    // A null or JSON null entry stays null so unanswered questions keep their
                    // index. An array becomes a list of strings, for several chosen options. Any
                    // other value is kept as its string form.
                    when {
                        value == null || value == JSONObject.NULL -> null
                        value is JSONArray -> (0 until value.length()).map { optionIndex -> value.optString(optionIndex) }
                        else -> value.toString()
                    }
                }
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        data.toEarningTask().copy(interactionConfig = interactionConfig) to attempt.copy(
            evidenceIds = evidenceIds,
            progress = progressJson?.let {
                // passed is worked out here rather than read from the response. With
                // active_seconds 45 and minimum_active_seconds 60 it is false. When both are
                // missing, 0 >= 0 makes it true.
                SurfProgress(
                    activeSeconds = it.optInt("active_seconds"),
                    minimumActiveSeconds = it.optInt("minimum_active_seconds"),
                    passed = it.optInt("active_seconds") >= it.optInt("minimum_active_seconds"),
                    quizScorePercent = if (it.has("quiz_score_percent") && !it.isNull("quiz_score_percent")) it.optInt("quiz_score_percent") else null,
                    quizAttemptsRemaining = if (it.has("quiz_attempts_remaining") && !it.isNull("quiz_attempts_remaining")) it.optInt("quiz_attempts_remaining") else null,
                    phase = it.optString("phase").takeIf(String::isNotBlank),
                    captchaQuestion = it.optString("captcha_question").takeIf(String::isNotBlank),
                    quizAnswers = quizAnswers
                )
            }
        )
    }

}
