/*
 * Requests cancellation by session id; runCatching discards any thrown failure, so callers never
 * see it.
 */
package com.cybetra.app

internal suspend fun cancelVideoSurfSession(api: AuthApi, accessToken: String, session: VideoSurfSession) {
    runCatching { api.videoSurfCancel(accessToken, session.sessionId) }
}
