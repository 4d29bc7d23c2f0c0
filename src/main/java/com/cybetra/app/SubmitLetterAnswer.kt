/*
 * Sends an answer for a letter task attempt and writes the outcome into Compose state holders. It
 * first restores and saves the session tokens, then submits the answer with the refreshed access
 * token. The returned status, and after that its error code, selects one branch that updates the
 * selection, wallet, history, task list or message, then returns. History, summary, wallet and
 * task-list reloads keep their previous values when they fail. Token, completion and
 * active-attempt calls throw into the catch, and taskBusy is cleared in finally on every path.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun submitLetterAnswer(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    attempt: TaskAttempt,
    answer: String,
    context: Context,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    taskMessage: MutableState<String?>,
    sessionTokens: MutableState<ApiTokens?>,
    activeAttempt: MutableState<TaskAttempt?>,
    languageCode: MutableState<String>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    accountSummary: MutableState<AccountSummary?>,
    selectedTask: MutableState<EarningTask?>,
    taskDetailVisible: MutableState<Boolean>,
    wallet: MutableState<WalletBalances?>,
    letterCompletionEvent: MutableState<Int>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
    autoSurfing: MutableState<Boolean>,
) {
    taskBusy.value = true
    // Clears any earlier message so stale text is not shown while the request runs.
    taskMessage.value = null
    try {
        // The refreshed tokens are the second element of the pair from restore, and every later
        // call uses their accessToken.
        val refreshed = api.restore(currentTokens).second
        // A failed save stops the flow before the answer is sent, and the catch then shows this
        // exception's message.
        if (!tokenStore.save(refreshed)) throw IllegalStateException("Secure token persistence failed")
        sessionTokens.value = refreshed
        val result = api.completeInteraction(refreshed.accessToken, attempt.id, answer)
        activeAttempt.value = result
        // A failed history fetch keeps the list that is already shown.
        taskHistory.value = runCatching {
            api.taskHistory(refreshed.accessToken, languageCode.value)
        }.getOrElse { taskHistory.value }
        accountSummary.value = runCatching {
            api.accountSummary(refreshed.accessToken, languageCode.value)
        }.getOrNull() ?: accountSummary.value
        // site_visit: сразу стартуем серфинг для активной попытки.
        if (result.status == "site_visit") {
            // If no attempt is active, nothing is started, but the message is still cleared and
            // the function returns.
            val active = api.activeAttempt(refreshed.accessToken, languageCode.value)
            if (active != null) {
                selectedTask.value = active.first
                activeAttempt.value = active.second
                taskDetailVisible.value = false
                SurfPermissions.startManual(context, active.first, active.second)
            }
            taskMessage.value = null
            return
        }
        // captcha_required: возвращаем пользователя к активной попытке.
        if (result.status == "captcha_required") {
            val active = api.activeAttempt(refreshed.accessToken, languageCode.value)
            if (active != null) {
                selectedTask.value = active.first
                activeAttempt.value = active.second
                // Unlike site_visit, this branch shows the detail view so the user can solve the
                // captcha.
                taskDetailVisible.value = true
            }
            taskMessage.value = null
            return
        }
        if (result.status == "approved") {
            // Wallet and history are fetched again here, so they reflect the approval.
            wallet.value = runCatching { api.walletBalances(refreshed.accessToken) }.getOrNull() ?: wallet.value
            taskHistory.value = runCatching { api.taskHistory(refreshed.accessToken, languageCode.value) }.getOrElse { taskHistory.value }
            taskMessage.value =
                if (result.testNoPayout || result.credited == false) {
                    activityContext.getString(R.string.letter_test_done)
                } else if (selectedTask.value?.isTest == true) {
                    activityContext.getString(R.string.letter_test_done)
                } else {
                    activityContext.getString(R.string.autosurf_reward, formatUsdMicros(result.rewardCents))
                }
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
            // Each completion raises the counter, for example from 3 to 4, so observers see a new
            // value every time.
            letterCompletionEvent.value += 1
            return
        }
        if (result.status == "rejected") {
            val wrongAnswer = result.errorCode == "LETTER_WRONG_ANSWER"
            taskMessage.value =
                activityContext.getString(
                    if (wrongAnswer) {
                        R.string.letter_wrong_unavailable
                    } else {
                        R.string.letter_check_failed_unavailable
                    },
                )
            activeAttempt.value = null
            selectedTask.value = null
            taskDetailVisible.value = false
            // After a rejection the first page of tasks replaces the catalog. More pages are
            // assumed when it holds at least 50 items, so 50 gives true and 49 gives false.
            tasks.value = runCatching { api.tasks(refreshed.accessToken, languageCode.value) }.getOrElse { tasks.value }
            taskCatalogItems.value = tasks.value
            taskCatalogHasMore.value = tasks.value.size >= 50
            letterCompletionEvent.value += 1
            return
        }
        // A wrong answer that is not a final rejection keeps the attempt and selection so the user
        // can try again.
        if (result.errorCode == "LETTER_WRONG_ANSWER") {
            taskMessage.value = activityContext.getString(R.string.letter_wrong_retry)
            return
        }
        if (result.errorCode == "LETTER_CAPTCHA_FAILED") {
            val active = api.activeAttempt(refreshed.accessToken, languageCode.value)
            if (active != null) {
                selectedTask.value = active.first
                activeAttempt.value = active.second
                taskDetailVisible.value = true
            }
            taskMessage.value = activityContext.getString(R.string.letter_captcha_wrong_retry)
            return
        }
        taskMessage.value = activityContext.getString(R.string.task_submitted)
        // Any other outcome shows the generic message and stops auto-surfing if it is running.
        if (autoSurfing.value) autoSurfing.value = false
    } catch (exc: Exception) {
        // Falls back to the network_error text when the exception has no message.
        taskMessage.value = exc.message ?: activityContext.getString(R.string.network_error)
    } finally {
        taskBusy.value = false
    }
}
