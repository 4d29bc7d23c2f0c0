/*
 * Loads an account's wallet balances, earning categories, task type categories and tasks one after
 * another into Compose state holders. Each load fails on its own fallback without stopping the
 * later ones.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun accountRootLoad(
    api: AuthApi,
    tokens: ApiTokens,
    walletDelegate: MutableState<WalletBalances?>,
    languageCodeDelegate: MutableState<String>,
    earningCategoriesDelegate: MutableState<List<EarningCategory>>,
    categoriesLoadErrorDelegate: MutableState<Boolean>,
    taskTypeCategoriesDelegate: MutableState<List<TaskTypeCategory>>,
    tasksDelegate: MutableState<List<EarningTask>>,
    taskCatalogItemsDelegate: MutableState<List<EarningTask>>,
    taskCatalogHasMoreDelegate: MutableState<Boolean>,
    tasksLoadErrorDelegate: MutableState<Boolean>,
    tasksLoadingDelegate: MutableState<Boolean>,
) {
    // A failed wallet load leaves null and sets no error flag.
    walletDelegate.value = runCatching { api.walletBalances(tokens.accessToken) }.getOrNull()
    try {
        // On failure the list is emptied and the error flag raised, so an empty result stays
        // distinct from a failed load.
        earningCategoriesDelegate.value = api.earningCategories(languageCodeDelegate.value, tokens.accessToken)
        categoriesLoadErrorDelegate.value = false
    } catch (e: Exception) {
        earningCategoriesDelegate.value = emptyList()
        categoriesLoadErrorDelegate.value = true
    }
    taskTypeCategoriesDelegate.value =
        runCatching { api.taskTypeCategories(languageCodeDelegate.value) }.getOrDefault(emptyList())
    try {
        tasksDelegate.value = api.tasks(tokens.accessToken, languageCodeDelegate.value)
        taskCatalogItemsDelegate.value = tasksDelegate.value
        // A result of 50 or more tasks marks the catalog as possibly having more; 49 tasks gives
        // false.
        taskCatalogHasMoreDelegate.value = tasksDelegate.value.size >= 50
        tasksLoadErrorDelegate.value = false
    } catch (e: Exception) {
        // Catalog items and the has-more flag are not reset here, so they keep their earlier
        // values.
        tasksDelegate.value = emptyList()
        tasksLoadErrorDelegate.value = true
    }
    // Cleared only after all four loads end, whether or not any failed.
    tasksLoadingDelegate.value = false
}
