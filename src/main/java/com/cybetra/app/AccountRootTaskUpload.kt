/*
 * Uploads a chosen file as evidence for a task attempt and records the returned media id for that
 * attempt. Session tokens are refreshed and saved before the upload. Busy and progress state are
 * always reset in the finally block, whether the upload succeeds or throws.
 */
package com.cybetra.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun accountRootTaskUpload(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    context: Context,
    attempt: TaskAttempt,
    uri: Uri,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    sessionTokens: MutableState<ApiTokens>,
    taskUploadProgressPercent: MutableState<Int?>,
    attachmentAttemptId: MutableState<Long?>,
    attachmentIds: MutableState<List<Long>>,
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        val refreshed = api.restore(currentTokens).second
        if (!tokenStore.save(refreshed)) {
            throw IllegalStateException("Secure token persistence failed")
        }
        sessionTokens.value = refreshed
        // Progress is set to 0 only after the tokens are saved, and the upload callback then
        // overwrites it with each reported percentage.
        taskUploadProgressPercent.value = 0
        val mediaId = api.uploadTaskEvidence(context, refreshed.accessToken, attempt.id, uri) {
            taskUploadProgressPercent.value = it
        }
        // A new execution attempt must not inherit uploads from an earlier attempt.
        if (attachmentAttemptId.value != attempt.id) {
            attachmentIds.value = emptyList()
        }
        attachmentAttemptId.value = attempt.id
        // Appends with no de-duplication, so the same media id returned twice would be listed
        // twice.
        attachmentIds.value = attachmentIds.value + mediaId
        taskMessage.value = activityContext.getString(R.string.file_upload_success)
    } catch (error: Exception) {
        taskMessage.value = error.message ?: activityContext.getString(R.string.file_upload_error)
    } finally {
        // Set back to null on both success and failure, so no progress value remains after the
        // call ends.
        taskUploadProgressPercent.value = null
        taskBusy.value = false
    }
}
