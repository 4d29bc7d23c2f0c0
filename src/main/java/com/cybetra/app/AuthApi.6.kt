package com.cybetra.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthApi {

    /**
     * Every call runs on Dispatchers.IO, so callers may invoke these from the main thread. A
     * response without a "data" object throws JSONException instead of returning.
     */
    suspend fun youtubeOauthUrl(accessToken: String): String = withContext(Dispatchers.IO) {
        request("GET", "me/youtube/oauth", accessToken = accessToken)
            .getJSONObject("data")
            .getString("url")
    }

    /**
     * optString gives a default rather than throwing when no "youtube" field is present, so a
     * missing account is not an error here.
     */
    suspend fun youtubeAccount(accessToken: String): String = withContext(Dispatchers.IO) {
        request("GET", "me/social-accounts", accessToken = accessToken)
            .getJSONObject("data")
            .optString("youtube")
    }

    suspend fun saveYoutubeAccount(accessToken: String, youtubeUrl: String): String = withContext(Dispatchers.IO) {
        request("POST", "me/social-accounts", JSONObject().put("youtube", youtubeUrl), accessToken)
            .getJSONObject("data")
            .optString("youtube")
    }

    suspend fun verifyYoutubeAction(accessToken: String, attemptId: Long): YoutubeActionVerification = withContext(Dispatchers.IO) {
        val data = request(
            method = "POST",
            route = "attempts/$attemptId/youtube-action/verify",
            body = JSONObject(),
            accessToken = accessToken
        ).getJSONObject("data")
        YoutubeActionVerification(
            data.optString("category_code"),
            data.getMoneyMicros("reward_cents")
        )
    }

    suspend fun startTask(accessToken: String, taskId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "tasks/$taskId/start", JSONObject(), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    suspend fun startYoutube(accessToken: String, taskId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "youtube/start", JSONObject().apply { put("task_id", taskId) }, accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    suspend fun cancelAttempt(accessToken: String, attemptId: Long) = withContext(Dispatchers.IO) {
        request("POST", "attempts/$attemptId/cancel", JSONObject(), accessToken)
    }

    /**
     * optInt and optBoolean fall back to 0 and false, so a reply missing these fields reads as
     * zero progress and not ready.
     */
    suspend fun interactionHeartbeat(accessToken: String, attemptId: Long, visible: Boolean): SurfProgress = withContext(Dispatchers.IO) {
        val data = request(
            method = "POST",
            route = "attempts/$attemptId/interaction/heartbeat",
            body = JSONObject().apply { put("visible", visible) },
            accessToken = accessToken
        ).getJSONObject("data")
        SurfProgress(
            data.optInt("active_seconds"),
            data.optInt("required_seconds"),
            data.optBoolean("ready")
        )
    }

}
