/*
 * Refreshes and persists the session tokens, then fetches the YouTube account URL with the new
 * access token; failures are swallowed.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun refreshYoutubeProfile(
    api: AuthApi, currentTokens: ApiTokens, tokenStore: SecureTokenStore,
    sessionTokens: MutableState<ApiTokens?>, youtubeProfileUrl: MutableState<String>,
    youtubeProfileReady: MutableState<Boolean>,
) {
    try {
        val refreshed = api.restore(currentTokens).second
        if (!tokenStore.save(refreshed)) throw IllegalStateException("Secure token persistence failed")
        sessionTokens.value = refreshed
        youtubeProfileUrl.value = api.youtubeAccount(refreshed.accessToken)
    } catch (_: Exception) {
        // Keep the existing UI state on failure.
    } finally {
        // Set on success or failure, so the flag only signals that the attempt finished, not that
        // the URL loaded.
        youtubeProfileReady.value = true
    }
}
