/*
 * Starts a YouTube task and publishes the attempt and its priced task into the caller's Compose
 * state. It refreshes and saves the tokens, then opens the attempt with the new access token.
 * Finally it starts a timer service with the task and attempt ids, while taskBusy brackets the
 * whole call.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runYoutubeTaskStart(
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
    taskDetailVisible: MutableState<Boolean>
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        val refreshed = api.restore(currentTokens).second
        // A failed save throws here, so the YouTube attempt is never requested.
        check(tokenStore.save(refreshed)) { "Secure token persistence failed" }
        sessionTokens.value = refreshed
        val attempt = api.startYoutube(refreshed.accessToken, task.id)
        activeAttempt.value = attempt
        selectedTask.value = task.copy(rewardCents = attempt.rewardCents)
        // Unlike the general start, any non-null interaction is copied, whatever the category.
        attempt.interaction?.let { interaction ->
            selectedTask.value = selectedTask.value?.copy(interaction = interaction)
        }
        attachmentAttemptId.value = attempt.id
        attachmentIds.value = emptyList()
        taskDetailVisible.value = false
        YoutubeSurfTimerService.start(
            context!!,
            task.id,
            attempt.id
        )
    } catch (error: Exception) {
        taskMessage.value = error.message ?: activityContext.getString(R.string.network_error)
        selectedTask.value = null
        taskDetailVisible.value = false
    } finally {
        taskBusy.value = false
    }
}
