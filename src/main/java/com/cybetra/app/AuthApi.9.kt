package com.cybetra.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthApi {

    /**
     * Absent arrays become empty lists. The active-time floor defaults to 30 seconds and the pass
     * mark to 100 percent.
     */
    private fun JSONObject.toInteractionConfig(): InteractionConfig {
        val questions = optJSONArray("questions")?.let { array ->
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A question without choices gets an empty list, and its type defaults to
                // single_choice.
                val choices = item.optJSONArray("choices")?.let { choiceArray ->
                    List(choiceArray.length()) { choiceArray.optString(it) }
                } ?: emptyList()
                QuizQuestion(
                    item.optString("question"),
                    choices,
                    item.optString("type", "single_choice"),
                    item.optString("hint"),
                    item.optString("source_url"),
                    item.optInt("points", 1),
                )
            }
        } ?: emptyList()
        val additionalUrls = optJSONArray("additional_urls")?.let { array ->
            List(array.length()) { array.optString(it) }
        } ?: emptyList()
        // A single-question config may only carry the list of questions; fall back to the first one.
        val question = optString("question").ifBlank { questions.firstOrNull()?.question ?: "" }
        // Top-level choices win over the first question's choices. An empty top-level array is
        // still used as it is and does not fall back.
        val choices = optJSONArray("choices")?.let { array ->
            List(array.length()) { array.optString(it) }
        } ?: questions.firstOrNull()?.choices ?: emptyList()
        return InteractionConfig(
            optString("kind"),
            optString("url"),
            optString("host"),
            optString("content"),
            optInt("minimum_active_seconds", 30),
            question,
            choices,
            questions,
            optInt("minimum_correct_percent", 100),
            optString("educational_text"),
            additionalUrls,
            optString("preview_title"),
            optString("preview_image"),
            optString("search_query"),
        )
    }

    internal fun JSONObject.toTaskAttempt(): TaskAttempt {
        // A reward counts when either key holds a non-null value; when both are absent or null the
        // reward is 0 rather than a parse failure.
        val hasReward = (has("reward_micros") && !isNull("reward_micros")) ||
            (has("reward_cents") && !isNull("reward_cents"))
        // Prefers error_code and falls back to code. A JSON null read through optString arrives as
        // the text "null", which the blank and "null" check below discards.
        val errorCode = optString("error_code", optString("code"))
        return TaskAttempt(
            id = getLong("id"),
            status = getString("status"),
            deadlineAt = optString("deadline_at"),
            rewardMicros = if (hasReward) getMoneyMicros("reward_cents") else 0L,
            quizScorePercent = if (has("quiz_score_percent") && !isNull("quiz_score_percent")) {
                // Reached only when the key holds a non-null value, so 0 here is a real zero score
                // and not a missing field; null means no score was sent.
                optInt("quiz_score_percent")
            } else {
                null
            },
            quizAttemptsRemaining = if (has("quiz_attempts_remaining") && !isNull("quiz_attempts_remaining")) {
                // Same rule as the score: null means not sent, and 0 means no attempts left.
                optInt("quiz_attempts_remaining")
            } else {
                null
            },
            reasonCode = errorCode.takeIf { it.isNotBlank() && it != "null" },
            credited = if (has("credited") && !isNull("credited")) optBoolean("credited") else null,
            isTest = optBoolean("test_no_payout", false),
            interaction = optJSONObject("interaction")?.toInteractionConfig(),
        )
    }

    /**
     * Every field has a default, so an empty object still yields settings. 2000 basis points is 20
     * percent commission.
     */
    private fun JSONObject.toVideoSurfSettings(): VideoSurfSettings = VideoSurfSettings(
        optBoolean("module_enabled", true),
        optInt("commission_bps", 2000),
        optLong("min_reward_micros", 100000L),
        optInt("min_watch_seconds", 10),
        optInt("max_watch_seconds", 300),
        optBoolean("auto_advance_enabled", true),
        optInt("max_parallel_sessions_per_user", 1),
        optBoolean("pause_stops_timer", true),
        optBoolean("stop_on_playback_loss", true),
        optBoolean("antifraud_enabled", true),
    )

    /**
     * Ids, video URL, watch time and money fields are required, and getLong or getInt throws
     * JSONException when one is missing.
     */
    private fun JSONObject.toVideoSurfNext(): VideoSurfNext = VideoSurfNext(
        getLong("task_id"),
        getLong("campaign_id"),
        getLong("video_campaign_id"),
        optString("title"),
        optString("description"),
        getString("video_url"),
        getInt("required_watch_seconds"),
        optDouble("max_playback_rate", 1.0).toFloat(),
        optBoolean("allow_pause", true),
        getLong("reward_micros"),
        getLong("fee_micros"),
        getLong("total_cost_micros"),
        optBoolean("is_test", false),
    )

    private fun JSONObject.toVideoSurfSession(): VideoSurfSession = VideoSurfSession(
        getLong("session_id"),
        getLong("attempt_id"),
        getLong("task_id"),
        optString("title"),
        getString("video_url"),
        getInt("required_watch_seconds"),
        getLong("reward_micros"),
        getLong("fee_micros"),
        optDouble("max_playback_rate", 1.0).toFloat(),
        optBoolean("allow_pause", true),
        optBoolean("is_test", false),
    )

    /**
     * watched_seconds, required_watch_seconds and ready are required; only is_playing defaults, to
     * false.
     */
    internal fun JSONObject.toVideoSurfHeartbeat(): VideoSurfHeartbeat = VideoSurfHeartbeat(
        getLong("session_id"),
        getInt("watched_seconds"),
        getInt("required_watch_seconds"),
        getBoolean("ready"),
        optBoolean("is_playing", false),
    )

    /**
     * fee_micros defaults to 0 and payout_status to "none".
     */
    private fun JSONObject.toVideoSurfComplete(): VideoSurfComplete = VideoSurfComplete(
        getLong("session_id"),
        getString("status"),
        getLong("reward_micros"),
        optLong("fee_micros", 0L),
        optString("payout_status", "none"),
        optBoolean("already_paid", false),
    )

    /**
     * Runs on the IO dispatcher and throws JSONException if data or items is missing.
     */
    suspend fun teamChallenges(accessToken: String): List<TeamChallengeCard> = withContext(Dispatchers.IO) {
        val items = request("GET", "team-challenges", accessToken = accessToken)
            .getJSONObject("data")
            .getJSONArray("items")
        List(items.length()) { items.getJSONObject(it).toChallengeCard() }
    }

    suspend fun teamChallenge(accessToken: String, id: Long): TeamChallengeDetail = withContext(Dispatchers.IO) {
        request("GET", "team-challenges/$id", accessToken = accessToken)
            .getJSONObject("data")
            .toChallengeDetail()
    }

    suspend fun createChallengeTeam(
        accessToken: String,
        challengeId: Long,
        name: String,
        description: String,
        joinMode: String,
        memberLimit: Int?,
        rulesAccepted: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("name", name)
            .put("description", description)
            .put("join_mode", joinMode)
            .put("rules_accepted", rulesAccepted)
        // The key is left out when no limit is given.
        if (memberLimit != null) {
            body.put("member_limit", memberLimit)
        }
        request("POST", "team-challenges/$challengeId/teams", body, accessToken)
    }

    suspend fun joinChallengeTeam(
        accessToken: String,
        teamId: Long,
        rulesAccepted: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        request(
            "POST",
            "team-challenges/teams/$teamId/join",
            JSONObject().put("rules_accepted", rulesAccepted),
            accessToken,
        )
    }

    suspend fun leaveChallenge(accessToken: String, challengeId: Long): JSONObject = withContext(Dispatchers.IO) {
        // Sends an empty JSON object as the body.
        request("POST", "team-challenges/$challengeId/leave", JSONObject(), accessToken)
    }

    suspend fun submitChallengeAction(
        accessToken: String,
        challengeId: Long,
        proofUrl: String,
        comment: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        request(
            "POST",
            "team-challenges/$challengeId/actions",
            JSONObject().put("proof_url", proofUrl).put("comment", comment),
            accessToken,
        )
    }
}
