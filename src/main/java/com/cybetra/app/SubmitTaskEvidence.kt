/*
 * Submits text evidence for a task attempt and mirrors the outcome into Compose state. Tokens are
 * restored and persisted before submission, then history and account summary are refreshed, with
 * old values kept if either call fails. A system-verified approval also refreshes the wallet and
 * closes the task. An incorrect-word error or a system rejection closes the task with a failure
 * message, and any other result leaves it open.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun submitTaskEvidence(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    attempt: TaskAttempt,
    evidence: String,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    sessionTokens: MutableState<ApiTokens?>,
    selectedTask: MutableState<EarningTask?>,
    activeAttempt: MutableState<TaskAttempt?>,
    languageCode: MutableState<String>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    accountSummary: MutableState<AccountSummary>,
    wallet: MutableState<WalletBalances>,
    taskDetailVisible: MutableState<Boolean>
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        val activeTokens = api.restore(currentTokens).second
        // If saving fails, the function stops before submitting, and the catch block shows this
        // message.
        if (!tokenStore.save(activeTokens)) throw IllegalStateException("Secure token persistence failed")
        sessionTokens.value = activeTokens
        // The flag is true only when the selected task's verificationMode is "system"; a null
        // selected task gives false.
        val result = api.submitTextEvidence(activeTokens.accessToken, attempt.id, evidence, selectedTask.value?.verificationMode == "system")
        activeAttempt.value = result
        // getOrDefault keeps the current list if the history call throws, so a refresh failure
        // does not fail the submission.
        taskHistory.value = runCatching { api.taskHistory(activeTokens.accessToken, languageCode.value) }.getOrDefault(taskHistory.value)
        accountSummary.value = runCatching { api.accountSummary(activeTokens.accessToken, languageCode.value) }.getOrNull() ?: accountSummary.value
        if (selectedTask.value?.verificationMode == "system" && result.status == "approved") {
            wallet.value = runCatching { api.walletBalances(activeTokens.accessToken) }.getOrNull() ?: wallet.value
            taskMessage.value = if (selectedTask.value?.isTest == true) {
                activityContext.getString(R.string.task_control_word_success_test)
            } else {
                activityContext.getString(R.string.task_control_word_success, formatUsdMicros(result.rewardCents))
            }
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
        } else if (result.errorCode == "AUTO_CONTROL_WORD_INCORRECT" || selectedTask.value?.verificationMode == "system" && result.status == "rejected") {
            taskMessage.value = activityContext.getString(R.string.task_control_word_incorrect)
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
        } else {
            taskMessage.value = activityContext.getString(R.string.task_submitted)
        }
    } catch (failure: Exception) {
        // Falls back to the generic network string only when the exception carries no message.
        taskMessage.value = failure.message ?: activityContext.getString(R.string.network_error)
    } finally {
        // Runs on success and failure alike, so the busy flag is cleared even when a step throws.
        taskBusy.value = false
    }
}
