/*
 * Refreshes the session and task state after an event, writing results into Compose state holders.
 * Stored tokens are restored and saved again, tasks reloaded, then the server's active attempt or
 * the event's task is selected; runCatching swallows failures, keeping state already set.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun onReceiveEventSync(
    automatic: Boolean,
    autoSurfPollSeconds: MutableState<Int>,
    tokenStore: SecureTokenStore,
    api: AuthApi,
    eventAttempt: Long,
    eventTask: Long,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
    selectedTask: MutableState<EarningTask?>,
    activeAttempt: MutableState<TaskAttempt?>,
    attachmentAttemptId: MutableState<Long>,
    attachmentIds: MutableState<List<Long>>,
    taskDetailVisible: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    autoSurfing: MutableState<Boolean>
) {
    // Automatic runs set polling to -1 here and turn auto-surfing on after the refresh, even if it
    // failed.
    if (automatic) autoSurfPollSeconds.value = -1
    runCatching {
        tokenStore.read()?.let { stored ->
            val tokens = api.restore(stored).second.also { check(tokenStore.save(it)) { "Secure token persistence failed" } }
            sessionTokens.value = tokens
            tasks.value = api.tasks(tokens.accessToken, languageCode.value)
            taskCatalogItems.value = tasks.value
            // A full first page means more tasks may be available
            taskCatalogHasMore.value = tasks.value.size >= 50
            val attempt = api.activeAttempt(tokens.accessToken, languageCode.value)
            // An eventAttempt of 0 accepts any active attempt; event 7 with active attempt 9 falls
            // through to the eventTask branch.
            if (attempt != null && (eventAttempt == 0L || attempt.second.id == eventAttempt)) {
                selectedTask.value = attempt.first
                activeAttempt.value = attempt.second
                attachmentAttemptId.value = attempt.second.id
                attachmentIds.value = attempt.second.evidenceIds
                taskDetailVisible.value = automatic || attempt.first.categoryCode != "surfing"
            } else if (eventTask > 0L) {
                // If no loaded task has that id, find returns null and clears the selection.
                selectedTask.value = tasks.value.find { it.id == eventTask }
            }
            taskMessage.value = null
        }
    }
    if (automatic) autoSurfing.value = true
}
