/*
 * Refreshes the stored session tokens and reloads the task list, after first setting the YouTube
 * poll interval to -1. Errors from restoring or fetching are swallowed, leaving the task states
 * unchanged.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun syncAccountTokens(
    youtubePollSeconds: MutableState<Int>,
    tokenStore: SecureTokenStore,
    api: AuthApi,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>
) {
    // This runs even when no tokens are saved or the later requests fail.
    youtubePollSeconds.value = -1
    runCatching {
        // Leaves only the runCatching block, so the poll value set above stays.
        val saved = tokenStore.read() ?: return@runCatching
        val tokens = api.restore(saved).second
        tokenStore.save(tokens)
        sessionTokens.value = tokens
        tasks.value = api.tasks(tokens.accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // Uses the same 50-item threshold as loadAccountData.
        taskCatalogHasMore.value = tasks.value.size >= 50
    }
}
