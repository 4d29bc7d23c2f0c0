/*
 * Pages through the tasks of one category, renewing and saving tokens first and then sending only
 * the page, language and category to tasksPage. Results and flags are written into Compose state.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun loadYoutubeActionTasks(
    page: Int,
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    categoryId: Long,
    tasksLoading: MutableState<Boolean>,
    tasksLoadError: MutableState<Boolean>,
    youtubeActionItems: MutableState<List<EarningTask>>,
    youtubeActionHasMore: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
) {
    tasksLoading.value = true
    tasksLoadError.value = false
    // Clearing before the request makes a page-1 load show an empty list, which stays empty if the
    // request fails; later pages keep the items already held.
    if (page == 1) {
        youtubeActionItems.value = emptyList()
        youtubeActionHasMore.value = false
    }
    try {
        val (_, refreshed) = api.restore(currentTokens)
        check(tokenStore.save(refreshed)) { "Secure token persistence failed" }
        sessionTokens.value = refreshed
        val result = api.tasksPage(
            accessToken = refreshed.accessToken,
            language = languageCode.value,
            page = page,
            categoryId = categoryId,
        )
        // Page 1 replaces the list, and each later page is appended to the items already held.
        youtubeActionItems.value = if (page == 1) result.items else youtubeActionItems.value + result.items
        youtubeActionHasMore.value = result.hasMore
    } catch (e: Exception) {
        tasksLoadError.value = true
    } finally {
        tasksLoading.value = false
    }
}
