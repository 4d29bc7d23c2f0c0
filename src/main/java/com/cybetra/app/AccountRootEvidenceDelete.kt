/*
 * Removes one evidence file from a task attempt. It first refreshes and persists the session
 * tokens, then asks the API to delete the file and drops its id from the local attachment list.
 * The outcome goes into Compose state as a message.
 */
package com.cybetra.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun accountRootEvidenceDelete(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    attempt: TaskAttempt,
    evidenceId: Long,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    sessionTokens: MutableState<ApiTokens>,
    attachmentIds: MutableState<List<Long>>,
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        // Only the second element of the restore result is used; if the tokens cannot be saved,
        // the delete is never sent.
        val refreshed = api.restore(currentTokens).second
        if (!tokenStore.save(refreshed)) {
            throw IllegalStateException("Secure token persistence failed")
        }
        sessionTokens.value = refreshed
        api.deleteTaskEvidence(refreshed.accessToken, attempt.id, evidenceId)
        // Runs only if the delete call did not throw; it drops every copy of the id and leaves the
        // list unchanged if the id is absent.
        attachmentIds.value = attachmentIds.value.filterNot { it == evidenceId }
        taskMessage.value = activityContext.getString(R.string.file_removed)
    } catch (error: Exception) {
        taskMessage.value = error.message ?: activityContext.getString(R.string.file_remove_error)
    } finally {
        taskBusy.value = false
    }
}
