/*
 * Restores a stored session and fills the screen state from the server, returning early if no
 * tokens are saved. It refreshes the tokens and persists them. It then either reopens an
 * in-progress attempt, or clears task selection and loads the wallet, summary, history and catalog
 * before announcing completion. Any failure inside runCatching is swallowed, stopping the
 * remaining steps while keeping values already assigned.
 */
package com.cybetra.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun accountRootSessionLoad(
    tokenStore: SecureTokenStore,
    api: AuthApi,
    completionText: String,
    context: Context,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    selectedTask: MutableState<EarningTask?>,
    activeAttempt: MutableState<TaskAttempt?>,
    taskDetailVisible: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    attachmentAttemptId: MutableState<Long?>,
    attachmentIds: MutableState<List<Long>>,
    wallet: MutableState<WalletBalances?>,
    accountSummary: MutableState<AccountSummary?>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
    letterCompletionEvent: MutableState<Int>,
) {
    val saved = tokenStore.read() ?: return
    runCatching {
        // Only the second element of the restore result is used.
        val tokens = api.restore(saved).second
        // The refreshed tokens are stored before the data calls, so a later failure still keeps
        // them.
        tokenStore.save(tokens)
        sessionTokens.value = tokens

        // If an attempt is in progress, it reopens the task detail view and skips loading the
        // wallet and catalog.
        val active = api.activeAttempt(tokens.accessToken, languageCode.value)
        if (active != null) {
            selectedTask.value = active.first
            activeAttempt.value = active.second
            taskDetailVisible.value = true
            taskMessage.value = null
        } else {
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
            // Attachment state is cleared so nothing from a previous attempt carries over.
            attachmentAttemptId.value = null
            attachmentIds.value = emptyList()
            wallet.value = api.walletBalances(tokens.accessToken)
            // Keep the current summary if refreshing it fails
            accountSummary.value = runCatching { api.accountSummary(tokens.accessToken, languageCode.value) }.getOrNull() ?: accountSummary.value
            taskHistory.value = api.taskHistory(tokens.accessToken, languageCode.value)
            tasks.value = api.tasks(tokens.accessToken, languageCode.value)
            taskCatalogItems.value = tasks.value
            // A full first page means more catalog items may be available
            taskCatalogHasMore.value = tasks.value.size >= 50
            taskMessage.value = completionText
            // Incrementing the counter signals a new event even when the completion text is
            // unchanged.
            letterCompletionEvent.value += 1
            Toast.makeText(context, completionText, Toast.LENGTH_LONG).show()
        }
    }
}
