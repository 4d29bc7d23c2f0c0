/*
 * Lists the user's reviewed task attempts and lets a rejected one be appealed. The history list
 * and its loading and error flags are shared states filled by loadTaskHistory. That call runs when
 * the section opens and again after every appeal, so the appeal status shows without a manual
 * refresh. The appeal form is local: one attempt id marks which card shows the reason field, and
 * the busy flag and outcome message cover the single request in flight.
 */
package com.cybetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.launch

// The History section (task history and appeals); SarApp's MainShell shows it.
@Composable
internal fun HistorySection(
    api: AuthApi,
    tokenStore: SecureTokenStore,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    taskHistoryLoading: MutableState<Boolean>,
    taskHistoryError: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The attempt whose appeal form is open, its reason, and the last appeal's outcome.
    val appealAttemptId = remember { mutableStateOf<Long?>(null) }
    val appealReason = remember { mutableStateOf("") }
    val appealBusy = remember { mutableStateOf(false) }
    val appealMessage = remember { mutableStateOf<String?>(null) }

    // Does nothing without session tokens; otherwise it hands the shared history, flags, session
    // and language states to loadTaskHistory.
    suspend fun reload() {
        val tokens = sessionTokens.value ?: return
        loadTaskHistory(api, tokens, tokenStore, taskHistoryLoading, taskHistoryError, sessionTokens, languageCode, taskHistory)
    }
    // Runs once when the section enters composition.
    LaunchedEffect(Unit) { reload() }

    // Without tokens the tap is ignored and the form stays as it is.
    fun sendAppeal(attemptId: Long) {
        val tokens = sessionTokens.value ?: return
        scope.launch {
            appealBusy.value = true
            // Clears the previous outcome so an old message is not shown while this request runs.
            appealMessage.value = null
            // Success closes the form and empties the reason; failure keeps both, so the user can
            // correct the reason and send again.
            appealMessage.value = runCatching { api.appealTask(tokens.accessToken, attemptId, appealReason.value) }.fold(
                onSuccess = {
                    appealAttemptId.value = null
                    appealReason.value = ""
                    context.getString(R.string.task_appeal_submitted)
                },
                // The server's reason (too short, already appealed) where it gave one.
                onFailure = { (it as? ApiFailure)?.message ?: context.getString(R.string.task_appeal_error) },
            )
            // Cleared before the reload, so the controls are enabled again without waiting for the
            // history to come back.
            appealBusy.value = false
            // The history shows the appeal's status from now on.
            reload()
        }
    }

    // The last appeal outcome, success or failure, shows above the list until the next send clears
    // it.
    appealMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp) }
    if (taskHistoryLoading.value) CircularProgressIndicator()
    if (taskHistoryError.value) Text(stringResource(R.string.task_history_error), color = MaterialTheme.colorScheme.error)
    // The empty message needs all three conditions: not loading, no error and no items.
    if (!taskHistoryLoading.value && !taskHistoryError.value && taskHistory.value.isEmpty()) {
        Text(stringResource(R.string.task_history_empty), color = Color(0xFF64748B))
    }
    taskHistory.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, fontWeight = FontWeight.SemiBold)
                if (item.categoryName.isNotBlank()) Text(item.categoryName, color = Color(0xFF64748B), fontSize = 13.sp)
                // "under_review" and "pending" share one label, and a status without a label is
                // shown as the server sent it. Only approved and rejected get their own colours.
                Text(
                    when (item.status) {
                        "approved" -> stringResource(R.string.task_status_approved)
                        "rejected" -> stringResource(R.string.task_status_rejected)
                        "under_review", "pending" -> stringResource(R.string.task_status_pending)
                        "expired" -> stringResource(R.string.task_status_expired)
                        "disputed" -> stringResource(R.string.task_status_disputed)
                        else -> item.status
                    },
                    color = when (item.status) {
                        "approved" -> Color(0xFF009F70)
                        "rejected" -> Color(0xFFB91C1C)
                        else -> Color(0xFF64748B)
                    },
                    fontSize = 13.sp,
                )
                Text(stringResource(R.string.task_reward, formatUsdMicros(item.rewardMicros)), fontSize = 13.sp)
                item.reviewNote?.let { Text(stringResource(R.string.task_revision_comment, it), fontSize = 13.sp) }
                // "accepted" and "rejected" have their own texts; any other appeal status reads as
                // pending.
                item.appealStatus?.let { status ->
                    Text(
                        stringResource(
                            when (status) {
                                "accepted" -> R.string.task_appeal_accepted
                                "rejected" -> R.string.task_appeal_denied
                                else -> R.string.task_appeal_pending
                            }
                        ),
                        fontSize = 13.sp,
                    )
                }
                // The appeal controls are offered only for rejected attempts that the server marks
                // as appealable.
                if (item.status == "rejected" && item.canAppeal) {
                    // Only one card holds the form at a time, since a single id picks it. Opening
                    // another card's form moves it there and empties the reason.
                    if (appealAttemptId.value == item.id) {
                        OutlinedTextField(
                            value = appealReason.value,
                            onValueChange = { appealReason.value = it },
                            label = { Text(stringResource(R.string.task_appeal_reason_label)) },
                            enabled = !appealBusy.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(onClick = { sendAppeal(item.id) }, enabled = !appealBusy.value) {
                            Text(stringResource(R.string.task_appeal_submit))
                        }
                        if (appealBusy.value) CircularProgressIndicator()
                    } else {
                        OutlinedButton(
                            onClick = {
                                appealAttemptId.value = item.id
                                appealReason.value = ""
                            },
                            enabled = !appealBusy.value,
                        ) {
                            Text(stringResource(R.string.task_appeal_button))
                        }
                    }
                }
            }
        }
    }
}
