/*
 * Sends a visibility heartbeat for the attempt and returns its progress; a missing session throws
 * before any API call.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun sendInteractionHeartbeat(
    api: AuthApi, sessionTokens: MutableState<ApiTokens?>, attemptId: Long, visible: Boolean,
): SurfProgress {
    val current = sessionTokens.value ?: throw IllegalStateException("Session expired")
    return api.interactionHeartbeat(current.accessToken, attemptId, visible)
}
