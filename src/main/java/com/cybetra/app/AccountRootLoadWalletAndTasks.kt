/*
 * Fills Compose state for an account screen by calling the wallet, earning-category, task-type and
 * task endpoints in turn, each failure kept apart from the rest. Failures empty the affected
 * state, and only categories and tasks also raise error flags.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun accountRootLoad(
    api: AuthApi,
    tokens: ApiTokens,
    wallet: MutableState<WalletBalances?>,
    languageCode: MutableState<String>,
    earningCategories: MutableState<List<EarningCategory>>,
    categoriesLoadError: MutableState<Boolean>,
    taskTypeCategories: MutableState<List<TaskTypeCategory>>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
    tasksLoadError: MutableState<Boolean>,
    tasksLoading: MutableState<Boolean>,
) {
    // Any failure leaves the wallet null, not stale.
    wallet.value = runCatching { api.walletBalances(tokens.accessToken) }.getOrNull()
    try {
        earningCategories.value = api.earningCategories(languageCode.value, tokens.accessToken)
        categoriesLoadError.value = false
    } catch (e: Exception) {
        earningCategories.value = emptyList()
        categoriesLoadError.value = true
    }
    taskTypeCategories.value =
        runCatching { api.taskTypeCategories(languageCode.value) }.getOrDefault(emptyList())
    try {
        tasks.value = api.tasks(tokens.accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // Fifty or more tasks, say 50, means more pages may exist; 49 means none.
        taskCatalogHasMore.value = tasks.value.size >= 50
        tasksLoadError.value = false
    } catch (e: Exception) {
        // The catalog items and has-more flag keep their earlier values here.
        tasks.value = emptyList()
        tasksLoadError.value = true
    }
    tasksLoading.value = false
}
