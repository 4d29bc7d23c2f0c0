/*
 * Turns broadcasts whose actions name YouTube and surf events into writes on the Compose states
 * passed to AccountRootReceiver, which the screen observes. Some actions only set states before
 * onReceive returns; others also launch a coroutine on the given scope that gets a session from
 * SecureTokenStore.freshSession and then reloads the wallet, account summary, history or task
 * lists, ending in refreshVisibleTasks. The Int states named as events or section requests are
 * incremented rather than set, so observers see a change on every broadcast even when nothing else
 * differs. Failures inside launched work are caught by runCatching; most are dropped, and a few
 * are shown through taskMessage.
 */
package com.cybetra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references to states it does not create, and writes them from both the receiver call and
 * later coroutines. activityContext supplies the fallback strings read directly in onReceive,
 * while context shows the Toasts and the network error string inside coroutines.
 */
internal class AccountRootReceiver(
    private val activityContext: Context,
    private val scope: CoroutineScope,
    private val context: Context,
    private val taskMessage: MutableState<String?>,
    private val youtubePollSeconds: MutableState<Int>,
    private val tokenStore: SecureTokenStore,
    private val api: AuthApi,
    private val sessionTokens: MutableState<ApiTokens?>,
    private val languageCode: MutableState<String>,
    private val tasks: MutableState<List<EarningTask>>,
    private val taskCatalogItems: MutableState<List<EarningTask>>,
    private val taskCatalogHasMore: MutableState<Boolean>,
    private val wallet: MutableState<WalletBalances?>,
    private val accountSummary: MutableState<AccountSummary?>,
    private val activeAttempt: MutableState<TaskAttempt?>,
    private val selectedTask: MutableState<EarningTask?>,
    private val taskDetailVisible: MutableState<Boolean>,
    private val attachmentAttemptId: MutableState<Long?>,
    private val attachmentIds: MutableState<List<Long>>,
    private val youtubeSectionRequest: MutableState<Int>,
    private val autoSurfPollSeconds: MutableState<Int>,
    private val autoSurfing: MutableState<Boolean>,
    private val taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    private val letterCompletionEvent: MutableState<Int>,
    private val surfCompletionEvent: MutableState<Int>,
    private val autoSurfFinishedEvent: MutableState<Int>,
    private val autoSurfSectionRequest: MutableState<Int>,
    private val youtubeActionReturn: MutableState<String?>
) : BroadcastReceiver() {
    // The three extras are read once for every action; a missing id reads as 0 and a missing
    // auto_surf flag as false, so 0 means that no id was sent.
    override fun onReceive(receiverContext: Context, intent: Intent) {
        val attemptId = intent.getLongExtra("attempt_id", 0L)
        val taskId = intent.getLongExtra("task_id", 0L)
        // Selects between the automatic surf run and the manual flow in the surf branches.
        val automatic = intent.getBooleanExtra("auto_surf", false)
        // An action that matches no branch changes nothing.
        when (intent.action) {
            "com.cybetra.app.youtube.POLL_TICK" -> youtubePollSeconds.value = intent.getIntExtra("required_seconds", 0)
            "com.cybetra.app.surf.AUTO_POLL_TICK" -> autoSurfPollSeconds.value = intent.getIntExtra("poll_seconds", -1)
            "com.cybetra.app.surf.OPEN_AUTO_SECTION" -> autoSurfSectionRequest.value += 1
            "com.cybetra.app.youtube.OPEN_SECTION" -> youtubeSectionRequest.value += 1
            "com.cybetra.app.youtube.ERROR",
            "com.cybetra.app.youtube.action.ERROR" ->
                taskMessage.value = intent.getStringExtra("message") ?: activityContext.getString(R.string.network_error)
            "com.cybetra.app.youtube.CANCELLED" -> {
                // Set even when the extra is absent, so a cancel without a message clears any
                // earlier text.
                taskMessage.value = intent.getStringExtra("message")
                // Only clear the open task when the cancelled attempt or task is the one currently shown
                if ((attemptId > 0L && activeAttempt.value?.id == attemptId) || (taskId > 0L && selectedTask.value?.id == taskId)) {
                    activeAttempt.value = null
                    selectedTask.value = null
                    taskDetailVisible.value = false
                    attachmentAttemptId.value = null
                    attachmentIds.value = emptyList()
                }
            }
            "com.cybetra.app.surf.CANCELLED" -> {
                // Unlike the YouTube cancel, a missing attempt id (0) clears the shown task
                // unconditionally, e.g. active attempt 12 with no extra is still cleared.
                if (activeAttempt.value?.id == attemptId || attemptId == 0L) {
                    activeAttempt.value = null
                    selectedTask.value = null
                    taskDetailVisible.value = false
                    attachmentAttemptId.value = null
                    attachmentIds.value = emptyList()
                }
                // A manual cancel ends auto surfing; an automatic one leaves the flag as it is.
                if (!automatic) autoSurfing.value = false
                taskMessage.value = intent.getStringExtra("message")
            }
            "com.cybetra.app.youtube.QUEUE_FINISHED" -> {
                youtubeSectionRequest.value += 1
                taskMessage.value = null
                // If freshSession returns null, the return@launch ends the whole coroutine and
                // nothing is reloaded.
                scope.launch {
                    runCatching {
                        val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                        // Each fetch has its own runCatching, so a failed wallet call sets wallet
                        // to null but still lets the summary and task reload run.
                        wallet.value = runCatching { api.walletBalances(session.accessToken) }.getOrNull()
                        accountSummary.value = runCatching { api.accountSummary(session.accessToken, languageCode.value) }.getOrNull()
                        // An exception here is caught by the outer runCatching and dropped without
                        // a message.
                        refreshVisibleTasks(api, tokenStore, session, tasks, taskCatalogItems, catalogHasMore = taskCatalogHasMore)
                    }
                }
            }
            "com.cybetra.app.youtube.COMPLETED" -> {
                // The extra's message wins; otherwise the localized default is used.
                val completionMessage = intent.getStringExtra("message") ?: activityContext.getString(R.string.youtube_test_completed)
                taskMessage.value = completionMessage
                Toast.makeText(context, completionMessage, Toast.LENGTH_LONG).show()
                scope.launch {
                    runCatching {
                        val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                        wallet.value = runCatching { api.walletBalances(session.accessToken) }.getOrNull()
                        accountSummary.value = runCatching { api.accountSummary(session.accessToken, languageCode.value) }.getOrNull()
                        refreshVisibleTasks(api, tokenStore, session, tasks, taskCatalogItems, catalogHasMore = taskCatalogHasMore)
                    }
                }
            }
            "com.cybetra.app.youtube.TIMER_FINISHED" -> taskMessage.value = activityContext.getString(R.string.youtube_thanks)
            "com.cybetra.app.youtube.SESSION_STARTED" -> scope.launch {
                runCatching {
                    val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                    refreshVisibleTasks(api, tokenStore, session, tasks, taskCatalogItems, catalogHasMore = taskCatalogHasMore)
                }
            }
            "com.cybetra.app.youtube.action.VERIFIED" -> {
                // Null when the category_code extra is absent.
                youtubeActionReturn.value = intent.getStringExtra("category_code")
                // Clears the attempt and task but, unlike the cancel branches, leaves the
                // attachment states untouched.
                activeAttempt.value = null
                selectedTask.value = null
                taskDetailVisible.value = false
                taskMessage.value = null
                scope.launch {
                    runCatching {
                        val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                        wallet.value = runCatching { api.walletBalances(session.accessToken) }.getOrNull()
                        refreshVisibleTasks(api, tokenStore, session, tasks, taskCatalogItems, catalogHasMore = taskCatalogHasMore)
                    }
                }
            }
            "com.cybetra.app.surf.SESSION_STARTED" -> scope.launch {
                runCatching {
                    val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                    // The active attempt is read before the visible lists are refreshed and used
                    // after them.
                    val remote = api.activeAttempt(session.accessToken, languageCode.value)
                    refreshVisibleTasks(api, tokenStore, session, tasks, taskCatalogItems, catalogHasMore = taskCatalogHasMore)
                    if (automatic) {
                        // An automatic run only sets the poll interval and leaves the shown task
                        // as it is.
                        autoSurfPollSeconds.value = SurfTimerService.AUTO_POLL_SECONDS
                    } else {
                        val active = remote?.second
                        // The task of the active attempt; null when there is none.
                        selectedTask.value = remote?.first
                        activeAttempt.value = active
                        // Attachments belong to the active attempt: its id and the evidence
                        // already uploaded to it.
                        attachmentAttemptId.value = active?.id
                        attachmentIds.value = active?.evidenceIds ?: emptyList()
                        taskDetailVisible.value = active != null
                    }
                    // Overwrites any earlier message with null; the response carries no notice.
                    taskMessage.value = null
                }.onFailure {
                    // Errors other than ApiFailure show the network error.
                    taskMessage.value = (it as? ApiFailure)?.message ?: context.getString(R.string.network_error)
                    // After a failure, auto surfing ends for a manual session and stays on for an
                    // automatic one.
                    autoSurfing.value = automatic
                }
            }
            "com.cybetra.app.surf.COMPLETED" -> {
                val completionMessage = intent.getStringExtra("message") ?: activityContext.getString(R.string.surf_test_completed)
                taskMessage.value = completionMessage
                // Letter tasks in the manual flow are closed only inside the coroutine, after a
                // session is obtained; when freshSession returns null, the detail stays open and
                // no Toast is shown.
                if (!automatic && selectedTask.value?.categoryCode == "letters") {
                    scope.launch {
                        runCatching {
                            val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                            // Cleared before the network calls, so the detail closes even if a
                            // later call fails.
                            activeAttempt.value = null
                            selectedTask.value = null
                            taskDetailVisible.value = false
                            attachmentAttemptId.value = null
                            attachmentIds.value = emptyList()
                            Toast.makeText(context, completionMessage, Toast.LENGTH_LONG).show()
                            wallet.value = runCatching { api.walletBalances(session.accessToken) }.getOrNull()
                            accountSummary.value = runCatching { api.accountSummary(session.accessToken, languageCode.value) }.getOrNull()
                            // On failure the history keeps its previous value, whereas wallet and
                            // summary fall back to null.
                            taskHistory.value = runCatching { api.taskHistory(session.accessToken, languageCode.value) }.getOrDefault(taskHistory.value)
                            refreshVisibleTasks(api, tokenStore, session, tasks, taskCatalogItems, catalogHasMore = taskCatalogHasMore)
                            // Bumped only after the task reload succeeds; if the reload throws,
                            // onFailure shows the error and the event never fires.
                            letterCompletionEvent.value += 1
                        }.onFailure { taskMessage.value = (it as? ApiFailure)?.message ?: context.getString(R.string.network_error) }
                    }
                } else {
                    // All other completions close the task at once, before any network work.
                    activeAttempt.value = null
                    selectedTask.value = null
                    taskDetailVisible.value = false
                    attachmentAttemptId.value = null
                    attachmentIds.value = emptyList()
                    if (!automatic) autoSurfing.value = false
                    // Only manual completions raise this event; automatic ones rely on
                    // AUTO_FINISHED.
                    if (!automatic) surfCompletionEvent.value += 1
                    Toast.makeText(context, completionMessage, Toast.LENGTH_LONG).show()
                    scope.launch {
                        runCatching {
                            val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                            wallet.value = runCatching { api.walletBalances(session.accessToken) }.getOrNull()
                            accountSummary.value = runCatching { api.accountSummary(session.accessToken, languageCode.value) }.getOrNull()
                            taskHistory.value = runCatching { api.taskHistory(session.accessToken, languageCode.value) }.getOrDefault(taskHistory.value)
                            // An automatic run also reloads the automatic surfing list; failures
                            // of this block are shown only for automatic runs and dropped for
                            // manual ones.
                            refreshVisibleTasks(
                                api,
                                tokenStore,
                                session,
                                tasks,
                                taskCatalogItems,
                                forceSurfRefresh = automatic,
                                catalogHasMore = taskCatalogHasMore
                            )
                        }.onFailure { error -> if (automatic) taskMessage.value = (error as? ApiFailure)?.message ?: context.getString(R.string.network_error) }
                    }
                }
            }
            "com.cybetra.app.surf.AUTO_FINISHED" -> {
                // -1 matches the value an AUTO_POLL_TICK without a poll_seconds extra would set.
                autoSurfing.value = false
                autoSurfPollSeconds.value = -1
                activeAttempt.value = null
                selectedTask.value = null
                taskDetailVisible.value = false
                attachmentAttemptId.value = null
                attachmentIds.value = emptyList()
                val message = intent.getStringExtra("message") ?: activityContext.getString(R.string.autosurf_finished)
                taskMessage.value = message
                autoSurfFinishedEvent.value += 1
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                scope.launch {
                    runCatching {
                        val session = tokenStore.freshSession(api, sessionTokens) ?: return@launch
                        wallet.value = runCatching { api.walletBalances(session.accessToken) }.getOrNull()
                        // Always forces the surf list reload, since the run has just ended.
                        refreshVisibleTasks(
                            api,
                            tokenStore,
                            session,
                            tasks,
                            taskCatalogItems,
                            forceSurfRefresh = true,
                            catalogHasMore = taskCatalogHasMore
                        )
                    }
                }
            }
            "com.cybetra.app.surf.ERROR" -> {
                taskMessage.value = intent.getStringExtra("message") ?: activityContext.getString(R.string.network_error)
                // Same rule as the SESSION_STARTED failure: true only for an automatic run.
                autoSurfing.value = automatic
                scope.launch {
                    runCatching {
                        // Only this branch asks freshSession with requireReviewToken = true.
                        val session = tokenStore.freshSession(api, sessionTokens, requireReviewToken = true) ?: return@launch
                        val remote = api.activeAttempt(session.accessToken, languageCode.value)
                        // The remote active attempt replaces the shown one (null when there is
                        // none); the detail view opens only when there is one.
                        activeAttempt.value = remote?.second
                        // With a remote attempt, the task, detail view and attachment states are
                        // all taken from it; with none, the earlier values of these states stay.
                        remote?.let { (remoteTask, active) ->
                            selectedTask.value = remoteTask
                            taskDetailVisible.value = true
                            attachmentAttemptId.value = active.id
                            attachmentIds.value = active.evidenceIds
                        }
                    }
                }
            }
        }
    }

    // Reloads the first task page into tasks and the catalog that mirrors it; forceSurfRefresh
    // also reloads the automatic surfing list into the catalog. Errors reach the caller.
    @Suppress("UNUSED_PARAMETER")
    private suspend fun refreshVisibleTasks(
        api: AuthApi,
        tokenStore: SecureTokenStore,
        session: ApiTokens,
        tasks: MutableState<List<EarningTask>>,
        taskCatalogItems: MutableState<List<EarningTask>>,
        forceSurfRefresh: Boolean = false,
        catalogHasMore: MutableState<Boolean>
    ) {
        // Uses the receiver's languageCode field, not a parameter; assigning catalog from the new
        // page drops any further catalog pages loaded before.
        tasks.value = api.tasks(session.accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // A full first page means more tasks may be available.
        catalogHasMore.value = tasks.value.size >= 50
        // Example: a page of 3 tasks with one auto_surfing plus a surfing list of 2 gives a
        // catalog of 4, while tasks keeps 3 and catalogHasMore was decided from the 3-task page.
        if (forceSurfRefresh) {
            // A run spends automatic surfing tasks, so their own list replaces the page's ones.
            taskCatalogItems.value = tasks.value.filter { it.categoryCode != "auto_surfing" } +
                api.surfingTasks(session.accessToken, automatic = true)
        }
    }
}
