/*
 * Restores the saved session, stores the refreshed tokens and syncs Compose state with the user's
 * current attempt: a returned pair fills the selected task, attempt and attachment state, while no
 * attempt clears all five. runCatching swallows any failure, so state already written before it
 * stays as set.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun loadActiveAttempt(
    tokenStore: SecureTokenStore,
    api: AuthApi,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    activeAttempt: MutableState<TaskAttempt?>,
    selectedTask: MutableState<EarningTask?>,
    taskDetailVisible: MutableState<Boolean>,
    attachmentAttemptId: MutableState<Long?>,
    attachmentIds: MutableState<List<Long>>
) {
    runCatching {
        // Without saved tokens nothing is requested and no state changes.
        val saved = tokenStore.read() ?: return@runCatching
        val restored = api.restore(saved).second
        tokenStore.save(restored)
        sessionTokens.value = restored
        val active = api.activeAttempt(restored.accessToken, languageCode.value)
        if (active == null) {
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
            attachmentAttemptId.value = null
            attachmentIds.value = emptyList()
        } else {
            // The shown task takes its reward from the attempt, so the attempt's rewardCents
            // overrides the task's own value.
            selectedTask.value = active.first.copy(rewardCents = active.second.rewardCents)
            activeAttempt.value = active.second
            attachmentAttemptId.value = active.second.id
            attachmentIds.value = active.second.evidenceIds
        }
    }
}
