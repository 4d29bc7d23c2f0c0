/*
 * Loads one page of the filtered task catalog after renewing and saving the session tokens. Items,
 * paging and loading/error flags are reported through Compose state rather than a return value.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun loadTaskCatalog(
    page: Int,
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    filters: TaskCatalogFilters,
    tasksLoading: MutableState<Boolean>,
    tasksLoadError: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
) {
    tasksLoading.value = true
    tasksLoadError.value = false
    try {
        val (_, refreshed) = api.restore(currentTokens)
        // check throws if saving fails, so the fetch is skipped and the catch marks a load error;
        // sessionTokens changes only after a successful save.
        check(tokenStore.save(refreshed)) { "Secure token persistence failed" }
        sessionTokens.value = refreshed
        val result = api.tasksPage(
            accessToken = refreshed.accessToken,
            language = languageCode.value,
            page = page,
            query = filters.query,
            categoryId = filters.categoryId,
            minRewardCents = filters.minRewardCents,
            maxRewardCents = filters.maxRewardCents,
            minTimeMinutes = filters.minTimeMinutes,
            maxTimeMinutes = filters.maxTimeMinutes,
            repeatable = filters.repeatable,
            sort = filters.sort,
            taskType = filters.taskType,
            taskId = filters.taskId,
            advertiser = filters.advertiser,
            website = filters.website,
            verificationMode = filters.verificationMode,
        )
        // Page 1 replaces the list and later pages append, e.g. 20 items held plus 10 from page 2
        // gives 30.
        taskCatalogItems.value = if (page == 1) result.items else taskCatalogItems.value + result.items
        taskCatalogHasMore.value = result.hasMore
    } catch (e: Exception) {
        // Any failure only sets the flag; items and hasMore keep their previous values.
        tasksLoadError.value = true
    } finally {
        tasksLoading.value = false
    }
}
