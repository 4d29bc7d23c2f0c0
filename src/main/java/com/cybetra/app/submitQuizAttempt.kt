/*
 * Submits a quiz attempt's answers and folds the server's verdict into shared Compose state. It
 * refreshes the session tokens, saves and publishes them, then completes the quiz with the new
 * access token and stores the returned attempt. The returned status decides which data is
 * reloaded, which message is shown and whether the task detail closes. Follow-up reloads keep
 * their current values if they fail, while a failure in the token refresh, save or quiz call
 * becomes the shown message.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun submitQuizAttempt(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    attempt: TaskAttempt,
    answers: List<Any>,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    sessionTokens: MutableState<ApiTokens?>,
    activeAttempt: MutableState<TaskAttempt?>,
    languageCode: MutableState<String>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    wallet: MutableState<WalletBalances?>,
    accountSummary: MutableState<AccountSummary?>,
    selectedTask: MutableState<EarningTask?>,
    taskDetailVisible: MutableState<Boolean>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
) {
    taskBusy.value = true
    taskMessage.value = null
    try {
        val nextTokens = api.restore(currentTokens).second
        // If saving returns false, error throws before the quiz is sent, so answers are never
        // submitted under tokens that were not stored.
        if (!tokenStore.save(nextTokens)) error("Secure token persistence failed")
        sessionTokens.value = nextTokens
        val completed = api.completeQuiz(nextTokens.accessToken, attempt.id, answers)
        activeAttempt.value = completed
        if (completed.status == "approved") {
            // runCatching keeps the existing history if the reload fails, so an approved result is
            // still reported.
            taskHistory.value = runCatching {
                api.taskHistory(nextTokens.accessToken, languageCode.value)
            }.getOrDefault(taskHistory.value)
            wallet.value = runCatching { api.walletBalances(nextTokens.accessToken) }.getOrNull() ?: wallet.value
            accountSummary.value = runCatching { api.accountSummary(nextTokens.accessToken, languageCode.value) }
                .getOrNull() ?: accountSummary.value
            // Only credited == true shows the paid message with the reward; false or null shows
            // the test message.
            taskMessage.value = if (completed.credited == true) {
                activityContext.getString(
                    R.string.quiz_paid_success,
                    formatUsdMicros(completed.rewardCents),
                )
            } else {
                activityContext.getString(R.string.quiz_test_success)
            }
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
            tasks.value = runCatching { api.tasks(nextTokens.accessToken, languageCode.value) }
                .getOrDefault(tasks.value)
            // The catalog restarts from this first-page reload, or from the previous tasks if that
            // reload failed.
            taskCatalogItems.value = tasks.value
            // A full first page means more tasks may follow.
            taskCatalogHasMore.value = tasks.value.size >= 50
        } else if (completed.status == "under_review") {
            taskHistory.value = runCatching {
                api.taskHistory(nextTokens.accessToken, languageCode.value)
            }.getOrDefault(taskHistory.value)
            taskMessage.value = activityContext.getString(R.string.task_submitted)
        } else if (completed.status == "rejected") {
            taskHistory.value = runCatching {
                api.taskHistory(nextTokens.accessToken, languageCode.value)
            }.getOrDefault(taskHistory.value)
            taskMessage.value = activityContext.getString(
                R.string.quiz_rejected_result,
                completed.quizScorePercent ?: 0,
            )
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
        } else {
            taskMessage.value = activityContext.getString(
                R.string.quiz_retry_result,
                completed.quizScorePercent ?: 0,
                completed.quizAttemptsRemaining ?: 0,
            )
        }
    } catch (failure: Exception) {
        taskMessage.value = failure.message ?: activityContext.getString(R.string.network_error)
    } finally {
        // Runs after success or failure, so the busy flag never stays set.
        taskBusy.value = false
    }
}
