/*
 * Starts an earning task and mirrors the result into the caller's Compose state. It first
 * refreshes and saves the tokens, then asks the server for a surf or regular attempt using the new
 * access token. taskBusy stays true until the finally block, and any failure clears the selection
 * and detail view.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runTaskStart(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    task: EarningTask,
    context: Context?,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    sessionTokens: MutableState<ApiTokens?>,
    activeAttempt: MutableState<TaskAttempt?>,
    selectedTask: MutableState<EarningTask?>,
    attachmentAttemptId: MutableState<Long?>,
    attachmentIds: MutableState<List<Long>>,
    taskDetailVisible: MutableState<Boolean>,
    autoSurfing: MutableState<Boolean>
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        val refreshed = api.restore(currentTokens).second
        // check throws when saving fails, so the catch reports it and no attempt is requested with
        // unsaved tokens.
        check(tokenStore.save(refreshed)) { "Secure token persistence failed" }
        sessionTokens.value = refreshed
        val isSurfing = task.categoryCode == "surfing"
        val attempt = if (isSurfing) {
            api.startSurf(refreshed.accessToken, task.id)
        } else {
            api.startTask(refreshed.accessToken, task.id)
        }
        activeAttempt.value = attempt
        // The reward from the server's attempt replaces the one listed on the task.
        selectedTask.value = task.copy(rewardCents = attempt.rewardCents)
        // Only letters and tests take the attempt's interaction, and a null interaction keeps the
        // task's own.
        if (task.categoryCode in setOf("letters", "tests")) {
            attempt.interaction?.let { interaction ->
                selectedTask.value = selectedTask.value?.copy(interaction = interaction)
            }
        }
        // Attachments restart empty and are tied to the new attempt id.
        attachmentAttemptId.value = attempt.id
        attachmentIds.value = emptyList()
        taskDetailVisible.value = task.categoryCode != "surfing"
        if (task.categoryCode == "surfing") {
            autoSurfing.value = false
            SurfPermissions.startManual(context!!, task, attempt)
        }
    } catch (error: Exception) {
        // Falls back to the localized network error when the exception carries no message.
        taskMessage.value = error.message ?: activityContext.getString(R.string.network_error)
        selectedTask.value = null
        taskDetailVisible.value = false
    } finally {
        taskBusy.value = false
    }
}
