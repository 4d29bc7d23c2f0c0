/*
 * Renders the task an attempt is running: title, reward, deadline, review status, any revision
 * notice, description and instructions. While the attempt's status is in OpenAttemptStates, it
 * adds the time-in-app counter, a report part picked by the task's category code, and a give-up
 * button guarded by a confirm dialog. All state lives in the shared TaskWork, and each server step
 * is a suspend helper launched on a composition-scoped coroutine and handed the TaskWork states it
 * works on. For work tasks the report text is stored per attempt id in TaskReportDraftDatabase on
 * every edit and read back when the attempt is shown. That draft row is deleted once a submit or
 * cancel leaves this attempt no longer open.
 */
package com.cybetra.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.launch

// Attempt states in which the task is still being worked on.
internal val OpenAttemptStates = setOf("active", "site_visit", "captcha_required")

/**
 * Maps a reviewed or finished status to its label; open states and any unknown status give null,
 * so no status line is drawn for them.
 */
private fun statusLabel(status: String): Int? = when (status) {
    "under_review" -> R.string.task_status_pending
    "approved" -> R.string.task_status_approved
    "rejected" -> R.string.task_status_rejected
    "expired" -> R.string.task_status_expired
    else -> null
}

// The task at work: its attempt, what the task asks for, and give up / back.
@Composable
internal fun TaskAttemptCard(work: TaskWork, task: EarningTask, attempt: TaskAttempt) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val confirmCancel = remember { mutableStateOf(false) }
    // Splits the card in two modes: an open attempt gets the work parts and the give-up button,
    // any other status only a back button.
    val open = attempt.status in OpenAttemptStates
    // Read once per composition; every control below that starts a server call is disabled while
    // it is true.
    val busy = work.taskBusy.value

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(task.title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            if (task.isTest) Text(stringResource(R.string.test_task_notice), color = Color(0xFFB45309), fontSize = 13.sp)
            Text(stringResource(R.string.task_reward, formatUsdMicros(attempt.rewardCents)))
            if (attempt.deadlineAt.isNotBlank()) Text(stringResource(R.string.attempt_deadline, attempt.deadlineAt), fontSize = 13.sp)
            statusLabel(attempt.status)?.let { Text(stringResource(it), fontWeight = FontWeight.SemiBold) }
            // An attempt sent back for revision: the reviewer's comment above the report.
            if (attempt.revisionRequested && open) {
                Text(stringResource(R.string.task_revision_needed), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.task_revision_notice))
                // The comment line appears only when the reviewer left a note; a null reviewNote
                // drops it and keeps the two lines above.
                attempt.reviewNote?.let { Text(stringResource(R.string.task_revision_comment, it)) }
            }
            if (task.description.isNotBlank()) Text(task.description)
            if (task.instructions.isNotBlank()) {
                Text(stringResource(R.string.task_instructions), fontWeight = FontWeight.SemiBold)
                Text(task.instructions)
            }
            if (open) {
                InteractionTime(work, task, attempt)
                // The category code picks the report UI: "tests" a quiz, "letters" a letter, and
                // every other code the text-and-files report of EvidencePart.
                when (task.categoryCode) {
                    "tests" -> QuizPart(work, task, attempt)
                    "letters" -> LetterPart(work, task, attempt)
                    else -> EvidencePart(work, task, attempt)
                }
            }
            // Drawn in both modes, so a message left by submit or cancel stays visible next to the
            // back button.
            work.taskMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            if (busy) CircularProgressIndicator()
            if (open) {
                OutlinedButton(onClick = { confirmCancel.value = true }, enabled = !busy) {
                    Text(stringResource(R.string.attempt_give_up))
                }
            } else {
                // Clearing all three states makes TasksSection's attempt and task checks fail, so
                // it draws the catalog again.
                OutlinedButton(onClick = {
                    work.activeAttempt.value = null
                    work.selectedTask.value = null
                    work.taskDetailVisible.value = false
                }) { Text(stringResource(R.string.task_back_to_list)) }
            }
        }
    }
    // Confirm closes the dialog first; without session tokens nothing else happens and the attempt
    // stays as it is.
    if (confirmCancel.value) {
        AlertDialog(
            onDismissRequest = { confirmCancel.value = false },
            title = { Text(stringResource(R.string.attempt_cancel_title)) },
            text = { Text(stringResource(R.string.attempt_cancel_description)) },
            confirmButton = {
                Button(onClick = {
                    confirmCancel.value = false
                    val tokens = work.sessionTokens.value ?: return@Button
                    scope.launch {
                        // cancelActiveAttempt is handed every TaskWork state it may need to reset,
                        // including the attachment states and autoSurfing.
                        cancelActiveAttempt(
                            work.api, tokens, work.tokenStore, attempt, context, context, work.taskBusy, work.taskMessage,
                            work.selectedTask, work.sessionTokens, work.activeAttempt, work.taskDetailVisible,
                            work.attachmentAttemptId, work.attachmentIds, work.autoSurfing
                        )
                        // The draft is removed only when the cancel left no active attempt; if the
                        // attempt is still set, the typed report is kept.
                        if (work.activeAttempt.value == null) {
                            TaskReportDraftDatabase.get(context).reportDrafts().delete(attempt.id)
                        }
                    }
                }) { Text(stringResource(R.string.attempt_give_up)) }
            },
            dismissButton = { TextButton(onClick = { confirmCancel.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

// Tasks whose time in the app counts send a heartbeat while the card is shown.
@Composable
private fun InteractionTime(work: TaskWork, task: EarningTask, attempt: TaskAttempt) {
    // A task without an interaction block or with a minimum of 0 gets no heartbeat and no counter,
    // because the function returns before any effect is set up.
    val required = task.interaction?.minimumActiveSeconds ?: 0
    if (required <= 0) return
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Keyed on attempt.id, so a new attempt starts from its own interactionProgress instead of the
    // previous counter; it is handed to runSurfHeartbeat as surfProgress.
    val progress = remember(attempt.id) { mutableStateOf(attempt.interactionProgress) }
    // Keyed on attempt.id: the heartbeat restarts for a new attempt and is cancelled when this
    // part leaves the composition, as it does once the attempt is no longer open.
    LaunchedEffect(attempt.id) {
        runSurfHeartbeat(
            onAttemptEnded = {
                val tokens = work.sessionTokens.value
                if (tokens != null) scope.launch {
                    refreshActiveAttempt(
                        work.api, tokens, work.tokenStore, context, work.taskBusy, work.sessionTokens, work.languageCode,
                        work.activeAttempt, work.selectedTask, work.taskDetailVisible, work.attachmentAttemptId,
                        work.attachmentIds, work.taskMessage
                    )
                }
            },
            lifecycleState = lifecycleState,
            onSurfHeartbeat = { id, visible -> sendInteractionHeartbeat(work.api, work.sessionTokens, id, visible) },
            attempt = attempt,
            surfProgress = progress,
        )
    }
    val current = progress.value
    // Server numbers win over the task's minimum: with no progress and a minimum of 60, left is 60
    // - 0 = 60; with required 90 and active 100 it is -10, raised to 0.
    val left = ((current?.requiredSeconds ?: required) - (current?.activeSeconds ?: 0)).coerceAtLeast(0)
    // The remaining-time line is hidden once the progress says ready, and shown while there is no
    // progress yet.
    if (current?.ready != true) Text(stringResource(R.string.surf_progress, left), fontSize = 13.sp)
}

// A work task's report: control word, or text with files; the text is kept as a draft per attempt.
@Composable
private fun EvidencePart(work: TaskWork, task: EarningTask, attempt: TaskAttempt) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drafts = remember { TaskReportDraftDatabase.get(context).reportDrafts() }
    // Keyed on attempt id, so text typed for one attempt never carries into the next; it starts
    // empty until the draft is read.
    val report = remember(attempt.id) { mutableStateOf("") }
    val uploadPercent = remember { mutableStateOf<Int?>(null) }
    val busy = work.taskBusy.value
    // A "system" verification asks for a control word, and no draft is read or written for it.
    val controlWord = task.verificationMode == "system"

    LaunchedEffect(attempt.id) {
        if (!controlWord) drafts.find(attempt.id)?.let { report.value = it.reportText }
    }
    // GetContent gives null when the picker is closed without a choice; then, as without tokens,
    // no upload starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val tokens = work.sessionTokens.value
        if (uri != null && tokens != null) {
            scope.launch {
                // The upload is handed uploadPercent and both attachment states, which drive the
                // progress bar and the file list below.
                accountRootTaskUpload(
                    work.api, tokens, work.tokenStore, context, attempt, uri, context, work.taskBusy, work.taskMessage,
                    NonNullStateView(work.sessionTokens), uploadPercent, work.attachmentAttemptId, work.attachmentIds
                )
            }
        }
    }
    fun submit() {
        val tokens = work.sessionTokens.value ?: return
        scope.launch {
            submitTaskEvidence(
                work.api, tokens, work.tokenStore, attempt, report.value, context, work.taskBusy, work.taskMessage,
                work.sessionTokens, work.selectedTask, work.activeAttempt, work.languageCode, work.taskHistory,
                NonNullStateView(work.accountSummary), NonNullStateView(work.wallet), work.taskDetailVisible
            )
            // A report that went through needs no draft any more.
            if (work.activeAttempt.value?.id != attempt.id || work.activeAttempt.value?.status !in OpenAttemptStates) {
                drafts.delete(attempt.id)
            }
        }
    }

    if (controlWord) {
        OutlinedTextField(
            value = report.value,
            onValueChange = { report.value = it },
            label = { Text(stringResource(R.string.task_control_word_label)) },
            supportingText = { Text(stringResource(R.string.task_control_word_hint)) },
            singleLine = true,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        OutlinedTextField(
            value = report.value,
            onValueChange = { text ->
                report.value = text
                scope.launch { drafts.save(TaskReportDraft(attempt.id, text, System.currentTimeMillis())) }
            },
            label = {
                Text(stringResource(if (attempt.revisionRequested) R.string.task_resubmit_evidence_label else R.string.task_evidence_label))
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        )
        // The shared attachment list holds one attempt's files; it is shown only when its owner id
        // matches this attempt, otherwise the list is empty.
        val files = if (work.attachmentAttemptId.value == attempt.id) work.attachmentIds.value else emptyList()
        // Files are numbered by position from 1, so removing one renumbers the ones after it.
        files.forEachIndexed { index, evidenceId ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.file_attachment_number, index + 1), modifier = Modifier.padding(top = 12.dp))
                TextButton(onClick = {
                    val tokens = work.sessionTokens.value ?: return@TextButton
                    scope.launch {
                        accountRootEvidenceDelete(
                            work.api, tokens, work.tokenStore, attempt, evidenceId, context, work.taskBusy, work.taskMessage,
                            NonNullStateView(work.sessionTokens), work.attachmentIds
                        )
                    }
                }, enabled = !busy) { Text(stringResource(R.string.file_remove)) }
            }
        }
        uploadPercent.value?.let { percent ->
            Text(stringResource(R.string.file_upload_progress, percent), fontSize = 13.sp)
            // The percent is turned into a 0..1 fraction: 45 gives 0.45.
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
        }
        // At five files the attach button gives way to a limit notice; with four it is still
        // offered.
        if (files.size >= 5) {
            Text(stringResource(R.string.file_limit_reached), fontSize = 13.sp)
        } else {
            OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !busy) { Text(stringResource(R.string.file_attach)) }
        }
    }
    // One submit button serves both modes; report.value holds either the control word or the
    // report text.
    Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(if (attempt.revisionRequested) R.string.task_resubmit else R.string.task_submit))
    }
}
