/*
 * Fills Compose state holders from API calls made one after another with the same access token and
 * current language code. Each call is isolated: a failure resets its own state to null or an empty
 * list and sets its error flag where there is one, so the later calls still run. The active
 * attempt, if any, is applied last.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun loadAccountState(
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
    taskHistoryLoading: MutableState<Boolean>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    taskHistoryError: MutableState<Boolean>,
    tasksLoading: MutableState<Boolean>,
    selectedTask: MutableState<EarningTask?>,
    activeAttempt: MutableState<TaskAttempt?>,
    attachmentAttemptId: MutableState<Long?>,
    attachmentIds: MutableState<List<Long>>
) {
    // A failed balance fetch shows as a null wallet; there is no separate error flag.
    runCatching { api.walletBalances(tokens.accessToken) }
        .onSuccess { wallet.value = it }
        .onFailure { wallet.value = null }
    try {
        earningCategories.value = api.earningCategories(languageCode.value, tokens.accessToken)
        categoriesLoadError.value = false
    } catch (e: Exception) {
        earningCategories.value = emptyList()
        categoriesLoadError.value = true
    }
    runCatching { api.taskTypeCategories(languageCode.value) }
        .onSuccess { taskTypeCategories.value = it }
        .onFailure { taskTypeCategories.value = emptyList() }
    try {
        tasks.value = api.tasks(tokens.accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // A full first page means the catalog may have more items
        taskCatalogHasMore.value = tasks.value.size >= 50
        tasksLoadError.value = false
    } catch (e: Exception) {
        // Only the task list is cleared here; the catalog items and the has-more flag keep their
        // previous values.
        tasks.value = emptyList()
        tasksLoadError.value = true
    }
    // The finally block lowers this flag whether the history call succeeds or throws.
    taskHistoryLoading.value = true
    try {
        taskHistory.value = api.taskHistory(tokens.accessToken, languageCode.value)
        taskHistoryError.value = false
    } catch (e: Exception) {
        taskHistory.value = emptyList()
        taskHistoryError.value = true
    } finally {
        taskHistoryLoading.value = false
    }
    // This flag is only cleared here, after the history step, even when the task fetch failed.
    tasksLoading.value = false
    // If the call fails or yields null, the selected task, attempt and attachment state keep their
    // previous values.
    runCatching { api.activeAttempt(tokens.accessToken, languageCode.value) }.getOrNull()?.let { active ->
        selectedTask.value = active.first.copy(rewardCents = active.second.rewardCents)
        activeAttempt.value = active.second
        attachmentAttemptId.value = active.second.id
        attachmentIds.value = active.second.evidenceIds
    }
}
