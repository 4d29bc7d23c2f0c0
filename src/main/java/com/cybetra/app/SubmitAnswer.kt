/*
 * Sends an answer only when a session exists and the token refresh succeeds. Otherwise it returns
 * quietly.
 */
package com.cybetra.app

// Sends the entered answer for the current session; failures of the request are ignored.
internal suspend fun YoutubeSurfTimerService.submitAnswer(answer: String) {
    val activeSession = session ?: return
    val refreshed = refreshTokens() ?: return
    runCatching { api.completeInteraction(refreshed.accessToken, activeSession.attemptId, answer) }
}
