/*
 * Refreshes and stores the session tokens, then reloads the active task attempt and brings task
 * selection, detail visibility and attachments in line with it; the busy flag covers the whole run
 * and any exception becomes a task message.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshActiveAttempt(
    api: AuthApi,
    tokens: ApiTokens,
    tokenStore: SecureTokenStore,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    activeAttempt: MutableState<TaskAttempt?>,
    selectedTask: MutableState<EarningTask?>,
    taskDetailVisible: MutableState<Boolean>,
    attachmentAttemptId: MutableState<Long?>,
    attachmentIds: MutableState<List<Long>>,
    taskMessage: MutableState<String?>
) {
    taskBusy.value = true
    try {
        val refreshedTokens = api.restore(tokens).second
        // A failed save stops the run before the session tokens change and goes to the catch
        // below.
        if (!tokenStore.save(refreshedTokens)) {
            throw IllegalStateException("Secure token persistence failed")
        }
        sessionTokens.value = refreshedTokens
        val active = api.activeAttempt(refreshedTokens.accessToken, languageCode.value)
        // No attempt in progress, so clear the selection, the detail view and the attachment
        // state.
        if (active == null) {
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
            attachmentAttemptId.value = null
            attachmentIds.value = emptyList()
        } else {
            // The attempt's reward replaces the task's own reward.
            selectedTask.value = active.first.copy(rewardCents = active.second.rewardCents)
            activeAttempt.value = active.second
            attachmentAttemptId.value = active.second.id
            attachmentIds.value = active.second.evidenceIds
            // Surfing tasks close the detail view, and other categories leave it unchanged.
            if (active.first.categoryCode == "surfing") taskDetailVisible.value = false
        }
    } catch (e: Exception) {
        taskMessage.value = e.message ?: activityContext.getString(R.string.network_error)
    } finally {
        taskBusy.value = false
    }
}
