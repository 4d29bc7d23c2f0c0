/*
 * Fills the account root screen's Compose state by calling the API one step after another: wallet,
 * earning categories, task type categories, tasks, task history, then any active attempt. Each
 * call is wrapped on its own, so one failing request does not stop the rest.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

/**
 * Loads wallet, catalogs, task lists, task history, and active attempt for the account root screen.
 */
internal suspend fun loadAccountRoot(
    api: AuthApi,
    tokens: ApiTokens,
    walletState: MutableState<WalletBalances?>,
    languageState: MutableState<String>,
    earningCategoriesState: MutableState<List<EarningCategory>>,
    categoriesLoadErrorState: MutableState<Boolean>,
    taskTypeCategoriesState: MutableState<List<TaskTypeCategory>>,
    tasksState: MutableState<List<EarningTask>>,
    taskCatalogItemsState: MutableState<List<EarningTask>>,
    taskCatalogHasMoreState: MutableState<Boolean>,
    tasksLoadErrorState: MutableState<Boolean>,
    taskHistoryLoadingState: MutableState<Boolean>,
    taskHistoryState: MutableState<List<ReviewedTaskAttempt>>,
    taskHistoryErrorState: MutableState<Boolean>,
    tasksLoadingState: MutableState<Boolean>,
    selectedTaskState: MutableState<EarningTask?>,
    activeAttemptState: MutableState<TaskAttempt?>,
    attachmentAttemptIdState: MutableState<Long?>,
    attachmentIdsState: MutableState<List<Long>>
) {
    // A wallet failure leaves null, with no error flag.
    walletState.value = runCatching { api.walletBalances(tokens.accessToken) }.getOrNull()
    try {
        earningCategoriesState.value = api.earningCategories(languageState.value, tokens.accessToken)
        categoriesLoadErrorState.value = false
    } catch (_: Exception) {
        earningCategoriesState.value = emptyList()
        categoriesLoadErrorState.value = true
    }
    // This request sends only the language, with no token. On failure it gives an empty list and
    // sets no error flag.
    taskTypeCategoriesState.value = runCatching { api.taskTypeCategories(languageState.value) }.getOrElse { emptyList() }
    try {
        tasksState.value = api.tasks(tokens.accessToken, languageState.value)
        taskCatalogItemsState.value = tasksState.value
        // A full first page suggests more catalog items can be fetched.
        taskCatalogHasMoreState.value = tasksState.value.size >= 50
        tasksLoadErrorState.value = false
    } catch (_: Exception) {
        tasksState.value = emptyList()
        tasksLoadErrorState.value = true
    }
    taskHistoryLoadingState.value = true
    try {
        taskHistoryState.value = api.taskHistory(tokens.accessToken, languageState.value)
        taskHistoryErrorState.value = false
    } catch (_: Exception) {
        taskHistoryState.value = emptyList()
        taskHistoryErrorState.value = true
    } finally {
        // The finally block clears the loading flag even when the request throws.
        taskHistoryLoadingState.value = false
    }
    tasksLoadingState.value = false
    // Any failure or a null result leaves the selected task, attempt and attachment state
    // unchanged.
    runCatching { api.activeAttempt(tokens.accessToken, languageState.value) }.getOrNull()?.let { active ->
        selectedTaskState.value = active.first.copy(rewardCents = active.second.rewardCents)
        activeAttemptState.value = active.second
        // Attachment state is tied to this attempt's id and its evidence ids.
        attachmentAttemptIdState.value = active.second.id
        attachmentIdsState.value = active.second.evidenceIds
    }
}
