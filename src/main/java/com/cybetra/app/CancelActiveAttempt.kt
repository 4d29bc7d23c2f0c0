/*
 * Cancels a task attempt: refreshes and persists the session tokens, calls the surf or generic
 * cancel endpoint by the selected task's category, then stops surf permissions for surf-like
 * categories and clears all the task UI state passed in. Any exception leaves that task state
 * untouched and only sets the message.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun cancelActiveAttempt(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    attempt: TaskAttempt,
    context: Context?,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    selectedTask: MutableState<EarningTask?>,
    sessionTokens: MutableState<ApiTokens?>,
    activeAttempt: MutableState<TaskAttempt?>,
    taskDetailVisible: MutableState<Boolean>,
    attachmentAttemptId: MutableState<Long?>,
    attachmentIds: MutableState<List<Long>>,
    autoSurfing: MutableState<Boolean>,
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        // Read before the first suspend call, so the task selected when the cancel started decides
        // which endpoint is used.
        val category = selectedTask.value?.categoryCode
        val refreshed = api.restore(currentTokens).second
        if (!tokenStore.save(refreshed)) throw IllegalStateException("Secure token persistence failed")
        sessionTokens.value = refreshed
        if (category == "surfing" || category == "auto_surfing") {
            api.cancelSurf(refreshed.accessToken, attempt.id, category == "auto_surfing")
        } else {
            api.cancelAttempt(refreshed.accessToken, attempt.id)
        }

        when (category) {
            "surfing", "youtube", "letters", "auto_surfing" -> SurfPermissions.stop(context!!)
        }
        activeAttempt.value = null
        selectedTask.value = null
        taskDetailVisible.value = false
        attachmentAttemptId.value = null
        attachmentIds.value = emptyList()
        autoSurfing.value = false
        taskMessage.value = activityContext.getString(R.string.attempt_cancelled)
    } catch (failure: Exception) {
        // The exception's own message is shown when present; the string resource is only a
        // fallback.
        taskMessage.value = failure.message ?: activityContext.getString(R.string.attempt_cancel_error)
    } finally {
        taskBusy.value = false
    }
}
