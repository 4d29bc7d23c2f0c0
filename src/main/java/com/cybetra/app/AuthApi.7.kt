package com.cybetra.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Suspending network calls of AuthApi for finishing task attempts, cancelling surfs, and the
// video surfing flow, each run on the IO dispatcher. The members below belong to AuthApi but
// are declared elsewhere in the class:
//   fun JSONObject.toTaskAttempt(): TaskAttempt
//   private fun JSONObject.toVideoSurfSettings(): VideoSurfSettings
//   private fun JSONObject.toVideoSurfNext(): VideoSurfNext
//   private fun JSONObject.toVideoSurfSession(): VideoSurfSession
//   private fun JSONObject.toVideoSurfComplete(): VideoSurfComplete
//   fun request(method: String, route: String, body: JSONObject? = ..., accessToken: String): JSONObject
class AuthApi {
    /**
     * The same attempt id is posted to either the manual or the autosurf route, depending on
     * automatic.
     */
    suspend fun completeSurf(accessToken: String, attemptId: Long, automatic: Boolean): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", if (automatic) "autosurf/complete" else "surf/complete", JSONObject().put("attempt_id", attemptId), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    suspend fun completeLetterVisit(accessToken: String, attemptId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "letters/visit-complete", JSONObject().put("attempt_id", attemptId), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

    /**
     * By default this cancels a manual surf with no failure code; automatic switches to the
     * autosurf route.
     */
    suspend fun cancelSurf(
        accessToken: String,
        attemptId: Long,
        automatic: Boolean = false,
        failureCode: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        request(
            method = "POST",
            route = if (automatic) "autosurf/cancel" else "surf/cancel",
            body = JSONObject()
                .put("attempt_id", attemptId)
                .also { body -> failureCode?.let { body.put("failure_code", it) } },
            accessToken = accessToken,
        )
    }

    suspend fun videoSurfSettings(accessToken: String): VideoSurfSettings = withContext(Dispatchers.IO) {
        // getJSONObject throws JSONException when "data" is missing or not an object.
        request("GET", "video-surfing/settings", accessToken = accessToken).getJSONObject("data").toVideoSurfSettings()
    }

    suspend fun videoSurfAvailable(accessToken: String): VideoSurfNext? = withContext(Dispatchers.IO) {
        val data = request("GET", "video-surfing/available", accessToken = accessToken).getJSONObject("data")
        // Unlike videoSurfNext, this checks only "next"; isNull is true for a missing key or a
        // JSON null, so either case yields null instead of throwing.
        if (data.isNull("next")) null else data.getJSONObject("next").toVideoSurfNext()
    }

    suspend fun videoSurfStart(accessToken: String): VideoSurfSession = withContext(Dispatchers.IO) {
        request("POST", "video-surfing/start", accessToken = accessToken).getJSONObject("data").toVideoSurfSession()
    }

    suspend fun videoSurfHeartbeat(
        accessToken: String,
        sessionId: Long,
        isPlaying: Boolean,
        watchedSeconds: Int,
        playbackRate: Float? = null,
    ): VideoSurfHeartbeat = withContext(Dispatchers.IO) {
        request(
            method = "POST",
            route = "video-surfing/$sessionId/heartbeat",
            body = JSONObject()
                .put("is_playing", isPlaying)
                .put("watched_seconds", watchedSeconds)
                .also { body -> playbackRate?.let { body.put("playback_rate", it.toDouble()) } },
            accessToken = accessToken,
        ).getJSONObject("data").toVideoSurfHeartbeat()
    }

    suspend fun videoSurfComplete(accessToken: String, sessionId: Long): VideoSurfComplete = withContext(Dispatchers.IO) {
        request("POST", "video-surfing/$sessionId/complete", accessToken = accessToken).getJSONObject("data").toVideoSurfComplete()
    }

    /**
     * Returns the whole response unchanged, without unwrapping "data".
     */
    suspend fun videoSurfCancel(accessToken: String, sessionId: Long): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "video-surfing/$sessionId/cancel", accessToken = accessToken)
    }

    suspend fun videoSurfNext(accessToken: String): VideoSurfNext? = withContext(Dispatchers.IO) {
        val data = request("GET", "video-surfing/next", accessToken = accessToken).getJSONObject("data")
        // Null unless "available" is true and "next" is present; optBoolean treats a missing
        // "available" as false.
        if (!data.optBoolean("available") || data.isNull("next")) null else data.getJSONObject("next").toVideoSurfNext()
    }

    suspend fun completeInteraction(
        accessToken: String,
        attemptId: Long,
        answer: String,
    ): TaskAttempt = withContext(Dispatchers.IO) {
        request(
            "POST",
            "attempts/$attemptId/interaction/complete",
            JSONObject().put("answer", answer),
            accessToken
        ).getJSONObject("data").toTaskAttempt()
    }

    suspend fun completeYoutube(accessToken: String, attemptId: Long): TaskAttempt = withContext(Dispatchers.IO) {
        request("POST", "youtube/complete", JSONObject().put("attempt_id", attemptId), accessToken)
            .getJSONObject("data")
            .toTaskAttempt()
    }

}
