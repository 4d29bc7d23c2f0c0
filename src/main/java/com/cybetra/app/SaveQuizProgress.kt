package com.cybetra.app

/**
 * Uses the given tokens as they are, with no refresh first.
 */
suspend fun saveQuizProgress(api: AuthApi, currentTokens: ApiTokens, attemptId: Long, answers: List<Any>) {
    // Best-effort save; failures are ignored.
    runCatching { api.saveQuizProgress(currentTokens.accessToken, attemptId, answers) }
}
