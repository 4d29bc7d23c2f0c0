/*
 * Refreshes the session and persists the new tokens, then asks the server for the YouTube action
 * status of one attempt and reloads the task list, writing each result into Compose state holders
 * owned by the caller. taskBusy is raised for the whole run and lowered in finally; an error
 * before the reload ends up as text in taskMessage.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun restoreAndLoadYoutubeTasks(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    attemptId: Long,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    sessionTokens: MutableState<ApiTokens?>,
    youtubeActionReturn: MutableState<String?>,
    activeAttempt: MutableState<TaskAttempt?>,
    selectedTask: MutableState<EarningTask?>,
    taskDetailVisible: MutableState<Boolean>,
    languageCode: MutableState<String>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        val refreshedTokens = api.restore(currentTokens).second
        // A failed save stops the run before sessionTokens changes, so the in-memory session never
        // moves ahead of stored tokens.
        if (!tokenStore.save(refreshedTokens)) {
            throw IllegalStateException("Secure token persistence failed")
        }
        sessionTokens.value = refreshedTokens
        val status = api.verifyYoutubeAction(refreshedTokens.accessToken, attemptId)
        youtubeActionReturn.value = status.categoryCode
        // Attempt, selection and detail view are cleared only after verification succeeds; on
        // failure they stay as they were.
        activeAttempt.value = null
        selectedTask.value = null
        taskDetailVisible.value = false
        // Keep the current list when reloading the tasks fails.
        val loadedTasks = runCatching {
            api.tasks(refreshedTokens.accessToken, languageCode.value)
        }.getOrElse { tasks.value }
        tasks.value = loadedTasks
        // tasks.value already holds loadedTasks here, so the catalog mirrors the same list, old or
        // new.
        taskCatalogItems.value = tasks.value
    } catch (failure: Exception) {
        // Exceptions without a message fall back to the localized network error string.
        taskMessage.value = failure.message ?: activityContext.getString(R.string.network_error)
    } finally {
        taskBusy.value = false
    }
}
