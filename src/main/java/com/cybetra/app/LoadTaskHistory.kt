/*
 * Renews and saves session tokens, then replaces the reviewed-attempt history with a single
 * unpaged request, mirroring loading and error flags into Compose state.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun loadTaskHistory(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    taskHistoryLoading: MutableState<Boolean>,
    taskHistoryError: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
) {
    taskHistoryLoading.value = true
    taskHistoryError.value = false
    try {
        val (_, refreshed) = api.restore(currentTokens)
        // A false save throws, so history is not fetched, the error flag is set and the old list
        // stays.
        check(tokenStore.save(refreshed)) { "Secure token persistence failed" }
        sessionTokens.value = refreshed
        taskHistory.value = api.taskHistory(refreshed.accessToken, languageCode.value)
    } catch (e: Exception) {
        taskHistoryError.value = true
    } finally {
        taskHistoryLoading.value = false
    }
}
