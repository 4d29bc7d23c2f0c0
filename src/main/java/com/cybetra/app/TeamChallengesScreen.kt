package com.cybetra.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val ChallengeText = Color(0xFF172033)
private val ChallengeMuted = Color(0xFF64748B)
private val ChallengeAccent = Color(0xFF009F70)

@Composable
fun TeamChallengesScreen(
    api: AuthApi,
    accessToken: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collected as state so the heartbeat effect below restarts on every lifecycle change and
    // stops when the screen leaves RESUMED.
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    var items by remember { mutableStateOf<List<TeamChallengeCard>>(emptyList()) }
    var detail by remember { mutableStateOf<TeamChallengeDetail?>(null) }
    var team by remember { mutableStateOf<ChallengeTeamPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var rulesAccepted by remember { mutableStateOf(false) }
    var teamName by remember { mutableStateOf("") }
    var teamLimit by remember { mutableStateOf("") }
    var closedTeam by remember { mutableStateOf(false) }
    var proofUrl by remember { mutableStateOf("") }
    var appealReason by remember { mutableStateOf("") }
    var appealActionId by remember { mutableStateOf<Long?>(null) }
    var filedAppealId by remember { mutableStateOf<Long?>(null) }
    var answers by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var activeSeconds by remember { mutableIntStateOf(0) }
    var inviteName by remember { mutableStateOf("") }

    // Runs in its own coroutine, so a caller's finally block runs before this finishes; that is
    // why busy is cleared again here. The list is always refetched. A null challengeId clears
    // detail and a null teamId clears team, which decides which view is shown next. If a later
    // call throws, the earlier assignments stay and the rest keep their old values.
    fun reload(challengeId: Long?, teamId: Long?) {
        scope.launch {
            loading = true
            error = null
            try {
                items = api.teamChallenges(accessToken)
                detail = challengeId?.let { api.teamChallenge(accessToken, it) }
                team = teamId?.let { api.challengeTeam(accessToken, it) }
                // The server's count seeds the timer on every reload. The heartbeat below
                // overwrites it between reloads.
                activeSeconds = detail?.activeSeconds ?: 0
            } catch (e: Throwable) {
                error = e.message
            } finally {
                busy = false
                loading = false
            }
        }
    }

    // Keyed on the token, so a new token refetches the list and drops any open challenge or team.
    LaunchedEffect(accessToken) {
        reload(null, null)
    }

    // Reports active time every 5 seconds while a surfing session is open and the screen is resumed.
    LaunchedEffect(detail?.sessionId, detail?.verification, lifecycleState) {
        val current = detail ?: return@LaunchedEffect
        // Only surfing sessions send heartbeats. A sessionId of zero or less means no session is
        // running.
        if (current.verification != "surfing" || current.sessionId <= 0L || lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
        while (true) {
            delay(5_000L)
            // Skips a beat instead of ending the loop. A change of lifecycle also restarts the
            // whole effect through its key.
            if (lifecycleState != Lifecycle.State.RESUMED) continue
            // A failed beat is ignored and retried on the next 5-second tick, and activeSeconds
            // keeps its last value.
            runCatching { activeSeconds = api.beatChallengeSession(accessToken, current.sessionId) }
        }
    }

    // A null uri means the user cancelled the picker. Evidence is attached only to an appeal
    // already filed on this screen, read when the file comes back.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val selected = uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            val appealId = filedAppealId ?: return@launch
            busy = true
            error = null
            try {
                api.uploadChallengeAppealFile(context, accessToken, appealId, selected)
                reload(detail?.id, team?.id)
            } catch (e: Throwable) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Back steps out one level at a time: team, then challenge, then leaves the screen. Rules
        // acceptance is cleared only when leaving a challenge, so it does not carry over to
        // another one.
        TextButton(onClick = {
            when {
                team != null -> team = null
                detail != null -> {
                    detail = null
                    rulesAccepted = false
                }
                else -> onBack()
            }
        }) {
            Text(stringResource(R.string.challenges_back), color = ChallengeAccent, fontSize = 13.sp)
        }
        // The spinner is drawn above the current content, which stays visible during a reload.
        if (loading) {
            CircularProgressIndicator(color = ChallengeAccent)
        }
        error?.let {
            Text(it, color = ChallengeError, fontSize = 13.sp)
        }
        val openTeam = team
        val current = detail
        // An open team takes precedence over the challenge detail, which stays in memory so Back
        // returns to it.
        if (openTeam != null) {
            Text(openTeam.name, color = ChallengeText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                text = "${openTeam.challengeTitle} · #${openTeam.rank} · ${openTeam.approved}/${openTeam.goal}",
                color = ChallengeMuted,
                fontSize = 13.sp,
            )
            Text(openTeam.description, color = ChallengeText, fontSize = 14.sp)
            openTeam.members.forEach { member ->
                Text(
                    "${member.username} · ${member.approved}",
                    color = ChallengeMuted,
                    fontSize = 13.sp,
                )
            }
            if (openTeam.incomingId != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rulesAccepted, onCheckedChange = { rulesAccepted = it })
                    Text(stringResource(R.string.challenges_rules), color = ChallengeText, fontSize = 13.sp)
                }
                Button(
                    enabled = rulesAccepted && !busy,
                    onClick = {
                        scope.launch {
                            // Reads incomingId again inside the coroutine to get a non-null id for
                            // the call. It returns quietly if there is none.
                            val incomingId = openTeam.incomingId ?: return@launch
                            busy = true
                            error = null
                            try {
                                api.respondChallengeInvite(accessToken, incomingId, true, rulesAccepted)
                                // Reloads with no challenge, so detail is cleared and Back from
                                // this team goes straight to the list.
                                reload(null, openTeam.id)
                            } catch (e: Throwable) {
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) {
                    Text(stringResource(R.string.challenges_join))
                }
            }
            if (openTeam.canManage && openTeam.joinMode == "invite") {
                OutlinedTextField(
                    value = inviteName,
                    onValueChange = { inviteName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Нікнейм") },
                    singleLine = true,
                )
                Button(
                    enabled = inviteName.isNotBlank() && !busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                api.inviteChallengeMember(accessToken, openTeam.id, inviteName.trim())
                                // The field is cleared only after the invite succeeds, so on
                                // failure the user can retry with the same text.
                                inviteName = ""
                                reload(null, openTeam.id)
                            } catch (e: Throwable) {
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) {
                    Text("Invite")
                }
                // Only pending invites are listed, and tapping one cancels it. This call does not
                // set busy, so it is not blocked by other actions.
                openTeam.invites.filter { it.status == "pending" }.forEach { invite ->
                    TextButton(
                        onClick = {
                            scope.launch {
                                try {
                                    api.revokeChallengeInvite(accessToken, invite.id)
                                    reload(null, openTeam.id)
                                } catch (e: Throwable) {
                                    error = e.message
                                }
                            }
                        },
                    ) {
                        Text(invite.username)
                    }
                }
            }
        } else if (current != null) {
            Text(current.title, color = ChallengeText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(current.summary, color = ChallengeMuted, fontSize = 13.sp)
            Text(current.rules, color = ChallengeText, fontSize = 14.sp, lineHeight = 20.sp)
            Text(current.instructions, color = ChallengeMuted, fontSize = 13.sp)
            if (current.myTeamId == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rulesAccepted, onCheckedChange = { rulesAccepted = it })
                    Text(stringResource(R.string.challenges_rules), color = ChallengeText, fontSize = 13.sp)
                }
            }
            current.teams.forEach { item ->
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                ) {
                    TextButton(onClick = {
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                // Fetches the team directly instead of calling reload, so detail
                                // is kept for Back.
                                team = api.challengeTeam(accessToken, item.id)
                            } catch (e: Throwable) {
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    }) {
                        Text(if (item.id == current.myTeamId) "✓ ${item.name}" else item.name)
                    }
                    // Joining is offered only while the user has no team in this challenge and
                    // only for open teams. Invite-only teams are joined through incomingId.
                    if (current.myTeamId == null && item.joinMode == "open") {
                        Button(
                            enabled = rulesAccepted && !busy,
                            onClick = {
                                scope.launch {
                                    busy = true
                                    error = null
                                    try {
                                        api.joinChallengeTeam(accessToken, item.id, rulesAccepted)
                                        reload(current.id, null)
                                    } catch (e: Throwable) {
                                        error = e.message
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                        ) {
                            Text(stringResource(R.string.challenges_join))
                        }
                    }
                }
            }
            if (current.canCreateTeam) {
                OutlinedTextField(
                    value = teamName,
                    onValueChange = { teamName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Назва команди") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = teamLimit,
                    onValueChange = { teamLimit = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ліміт учасників") },
                    singleLine = true,
                )
                if (current.allowClosed) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = closedTeam, onCheckedChange = { closedTeam = it })
                        Text("Лише за запрошеннями", color = ChallengeText, fontSize = 13.sp)
                    }
                }
                // A name needs at least 3 characters after trimming.
                Button(
                    enabled = rulesAccepted && teamName.trim().length >= 3 && !busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                api.createChallengeTeam(
                                    accessToken = accessToken,
                                    challengeId = current.id,
                                    name = teamName.trim(),
                                    description = "",
                                    joinMode = if (closedTeam) "invite" else "open",
                                    memberLimit = teamLimit.toIntOrNull(),
                                    rulesAccepted = rulesAccepted,
                                )
                                reload(current.id, null)
                            } catch (e: Throwable) {
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) {
                    Text(stringResource(R.string.challenges_start))
                }
            }
            // Leaving is offered only before any of the user's actions is approved and only while
            // the challenge is active.
            if (current.myTeamId != null && current.myApproved == 0 && current.status == "active") {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            api.leaveChallenge(accessToken, current.id)
                            reload(current.id, null)
                        } catch (e: Throwable) {
                            error = e.message
                        }
                    }
                }) {
                    Text(stringResource(R.string.challenges_abandon))
                }
            }
            if (current.myTeamId != null && current.status == "active" && current.verification == "manual") {
                OutlinedTextField(
                    value = proofUrl,
                    onValueChange = { proofUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Посилання на доказ") },
                    singleLine = true,
                )
                // The http prefix is checked on the untrimmed text, so a leading space keeps the
                // button disabled. "https" also passes.
                Button(
                    enabled = proofUrl.startsWith("http") && !busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                api.submitChallengeAction(accessToken, current.id, proofUrl.trim(), "")
                                proofUrl = ""
                                reload(current.id, null)
                            } catch (e: Throwable) {
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) {
                    Text(stringResource(R.string.challenges_submit))
                }
            }
            // All three verification types share one start/finish session flow. Only surfing sends
            // heartbeats.
            if (current.myTeamId != null && current.status == "active" && current.verification in setOf("surfing", "youtube", "vk")) {
                if (current.targetUrl.isNotBlank()) {
                    Button(
                        enabled = !busy,
                        onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.targetUrl))) }
                        },
                    ) {
                        Text("Відкрити")
                    }
                }
                if (current.sessionId <= 0L) {
                    Button(
                        enabled = !busy,
                        onClick = {
                            scope.launch {
                                busy = true
                                error = null
                                try {
                                    // The new sessionId arrives through the reload. That switches
                                    // this block to the timer and starts the heartbeat effect.
                                    api.beginChallengeSession(accessToken, current.id)
                                    reload(current.id, null)
                                } catch (e: Throwable) {
                                    error = e.message
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) {
                        Text("Почати")
                    }
                } else {
                    Text(
                        "Активний час: $activeSeconds / ${current.timerSeconds} с",
                        color = ChallengeAccent,
                        fontSize = 13.sp,
                    )
                    Button(
                        enabled = !busy,
                        onClick = {
                            scope.launch {
                                busy = true
                                error = null
                                try {
                                    api.finishChallengeSession(accessToken, current.sessionId)
                                    reload(current.id, null)
                                } catch (e: Throwable) {
                                    error = e.message
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) {
                        Text("Завершити")
                    }
                }
            }
            if (current.myTeamId != null && current.status == "active" && current.verification == "tests") {
                // Answers are keyed by question position, not by any id. For 3 questions the keys
                // are 0, 1 and 2.
                current.questions.forEachIndexed { index, question ->
                    Text(question.question, color = ChallengeText, fontSize = 14.sp)
                    question.choices.forEach { choice ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = answers[index] == choice,
                                onClick = { answers = answers + (index to choice) },
                            )
                            Text(choice, color = ChallengeText, fontSize = 13.sp)
                        }
                    }
                }
                Button(
                    enabled = !busy && current.questions.indices.all { !answers[it].isNullOrBlank() },
                    onClick = {
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                api.submitChallengeTest(accessToken, current.id, current.questions.indices.map { answers[it].orEmpty() })
                                // Answers are cleared only after a successful submit, so a failed
                                // one keeps the choices.
                                answers = emptyMap()
                                reload(current.id, null)
                            } catch (e: Throwable) {
                                error = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) {
                    Text("Надіслати відповіді")
                }
            }
            current.actions.forEach { action ->
                Text(
                    "${action.status} · ${action.proofUrl}${if (action.rejectReason.isBlank()) "" else " — ${action.rejectReason}"}",
                    color = ChallengeMuted,
                    fontSize = 12.sp,
                )
                // Appeals are allowed only on rejected actions while the challenge is active or
                // paused.
                if (action.status == "rejected" && current.status in setOf("active", "paused")) {
                    OutlinedTextField(
                        value = if (appealActionId == action.id) appealReason else "",
                        onValueChange = {
                            appealActionId = action.id
                            appealReason = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Причина апеляції") },
                    )
                    TextButton(
                        enabled = appealReason.trim().length >= 10 && appealActionId == action.id &&
                            filedAppealId == null && !busy,
                        onClick = {
                            scope.launch {
                                busy = true
                                error = null
                                try {
                                    // Keeping the returned id enables the evidence upload for this
                                    // action and gives the file picker its target.
                                    filedAppealId = api.appealChallengeAction(accessToken, action.id, appealReason.trim())
                                    reload(current.id, null)
                                } catch (e: Throwable) {
                                    error = e.message
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) {
                        Text("Оскаржити")
                    }
                    // Shown only under the action whose appeal was just filed.
                    if (filedAppealId != null && appealActionId == action.id) {
                        Button(
                            enabled = !busy,
                            onClick = { filePicker.launch("image/*") },
                        ) {
                            Text("Додати файл")
                        }
                    }
                }
            }
        } else if (items.isEmpty() && !loading) {
            Text(stringResource(R.string.challenges_empty), color = ChallengeMuted)
        } else {
            items.forEach { item ->
                TextButton(
                    onClick = {
                        rulesAccepted = false
                        reload(item.id, null)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("${item.title} · ${item.verificationKind} · ${item.progress}/${item.goalCount}")
                }
            }
        }
    }
}
