/*
 * Shows team challenges at three levels: a list of challenge cards, one challenge's detail, and
 * one team's page. The team page wins when `team` is set, then the detail when `detail` is set,
 * otherwise the card list. All screen state sits in remembered MutableState holders; the UI reads
 * them through delegated vars, and each action helper receives the holders themselves along with
 * the API, token and scope. Loading starts with `reload(null, null)` whenever the access token
 * changes, which fetches only the card list. A separate effect sends a heartbeat every five
 * seconds during an open surfing session while the screen is resumed, and most action buttons are
 * disabled while `busy` is true.
 */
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

/**
 * Main text colour for titles, rules and form labels; the muted and accent colours below are used
 * for secondary lines, the back button, the spinner and the active-time readout.
 */
private val ChallengeText = Color(0xFF172033)
private val ChallengeMuted = Color(0xFF64748B)
private val ChallengeAccent = Color(0xFF009F70)

@Composable
fun TeamChallengesScreen(
    api: AuthApi,
    accessToken: String,
    onBack: () -> Unit,
) {
    // Used to start the ACTION_VIEW intent for a challenge's target URL and handed to the appeal
    // upload after a file is picked.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collected as Compose state so the session effect below restarts whenever the screen enters
    // or leaves RESUMED, and its loop sees the latest value.
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    // Each state is also handed as a whole to the action helpers (TeamChallengesTeamActions.kt and the
    // files beside it), which read and write it.
    val itemsState = remember { mutableStateOf<List<TeamChallengeCard>>(emptyList()) }
    // Card list shown only when neither a challenge nor a team is open; `reload` refetches it on
    // every call.
    var items by itemsState
    val detailState = remember { mutableStateOf<TeamChallengeDetail?>(null) }
    // Non-null means a challenge is open; its session id and verification type also key the
    // heartbeat effect.
    var detail by detailState
    val teamState = remember { mutableStateOf<ChallengeTeamPage?>(null) }
    // Checked before `detail` when rendering, so an open team page hides the challenge behind it
    // until Back clears it.
    var team by teamState
    val loadingState = remember { mutableStateOf(true) }
    // Starts as true so the spinner shows before the first reload finishes and the empty-list
    // message stays hidden.
    var loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    // Cleared in `reload`'s finally block, so a busy flag ends whenever a reload completes,
    // whether it succeeded or failed.
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    // Holds the message of the last failed call; most button handlers set it to null before
    // starting their action.
    var error by errorState
    val rulesAcceptedState = remember { mutableStateOf(false) }
    // Gates both the join buttons and the create-team button; the team page's join button uses the
    // same flag.
    var rulesAccepted by rulesAcceptedState
    val teamNameState = remember { mutableStateOf("") }
    // The create button needs at least 3 characters after trimming, so "  ab " (trimmed to "ab")
    // keeps it disabled.
    var teamName by teamNameState
    val teamLimitState = remember { mutableStateOf("") }
    var teamLimit by teamLimitState
    val closedTeamState = remember { mutableStateOf(false) }
    var closedTeam by closedTeamState
    val proofUrlState = remember { mutableStateOf("") }
    var proofUrl by proofUrlState
    val appealReasonState = remember { mutableStateOf("") }
    // A single reason text is shared by all rejected actions; `appealActionId` records which
    // action it belongs to.
    var appealReason by appealReasonState
    val appealActionIdState = remember { mutableStateOf<Long?>(null) }
    var appealActionId by appealActionIdState
    val filedAppealIdState = remember { mutableStateOf<Long?>(null) }
    // Id of the appeal just filed; the file picker callback drops the selected file when this is
    // null.
    var filedAppealId by filedAppealIdState
    val answersState = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Maps a question's index in `current.questions` to the choice text picked for it.
    var answers by answersState
    val activeSecondsState = remember { mutableIntStateOf(0) }
    // Seeded from the detail on each reload and overwritten by each successful heartbeat response.
    var activeSeconds by activeSecondsState
    val inviteNameState = remember { mutableStateOf("") }
    var inviteName by inviteNameState

    // Always refetches the card list, then the challenge and the team only when their ids are
    // given; a null id sets that level to null. Example: reload(5, null) loads the list and
    // challenge 5 and closes any open team page. The calls run in order, so if the list call
    // throws, detail and team keep their previous values.
    fun reload(challengeId: Long?, teamId: Long?) {
        scope.launch {
            loading = true
            error = null
            try {
                items = api.teamChallenges(accessToken)
                detail = challengeId?.let { api.teamChallenge(accessToken, it) }
                team = teamId?.let { api.challengeTeam(accessToken, it) }
                // A null detail resets the counter to 0, so no stale time from another challenge
                // carries over.
                activeSeconds = detail?.activeSeconds ?: 0
            } catch (e: Throwable) {
                // `e.message` can be null, in which case no error text is shown even though the
                // load failed.
                error = e.message
            } finally {
                busy = false
                loading = false
            }
        }
    }

    // Keyed on the token so a new token starts over from the card list; both ids are null, so a
    // successful load also closes any open challenge or team.
    LaunchedEffect(accessToken) {
        reload(null, null)
    }

    // Reports active time every 5 seconds while a surfing session is open and the screen is resumed.
    LaunchedEffect(detail?.sessionId, detail?.verification, lifecycleState) {
        // The effect is cancelled and relaunched whenever the session id, verification type or
        // lifecycle state changes, so each session gets one loop at most.
        val current = detail ?: return@LaunchedEffect
        // Only surfing challenges with a real session (id above 0) and a resumed screen run the
        // loop; every other case exits at once.
        if (current.verification != "surfing" || current.sessionId <= 0L || lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
        while (true) {
            // The first heartbeat goes out five seconds after the loop starts, not at once.
            delay(5_000L)
            // Skips the beat but keeps looping if the screen has left RESUMED before the key
            // change relaunches this effect.
            if (lifecycleState != Lifecycle.State.RESUMED) continue
            // Failures are swallowed, so a failed beat leaves both the counter and `error`
            // unchanged and the loop carries on.
            runCatching { activeSeconds = api.beatChallengeSession(accessToken, current.sessionId) }
        }
    }

    // GetContent hands back null when the user cancels the picker; in that case nothing is
    // uploaded.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val selected = uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            val appealId = filedAppealId ?: return@launch
            uploadChallengeAppeal(
                api, context, accessToken, appealId, selected, busyState, errorState, scope, detailState, teamState,
                itemsState, activeSecondsState, loadingState
            )
        }
    }

    // One column renders the back button, spinner, error line and then exactly one of the four
    // branches below.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Back steps out one level at a time: team, then challenge, then leaves the screen. Rules
        // acceptance and test answers are cleared only when leaving a challenge, so they do not
        // carry over to another one.
        TextButton(onClick = {
            when {
                team != null -> team = null
                detail != null -> {
                    detail = null
                    rulesAccepted = false
                    answers = emptyMap()
                }
                else -> onBack()
            }
        }) {
            Text(stringResource(R.string.challenges_back), color = ChallengeAccent, fontSize = 13.sp)
        }
        // The spinner sits above whichever view is shown, so old content stays visible while a
        // reload runs.
        if (loading) {
            CircularProgressIndicator(color = ChallengeAccent)
        }
        error?.let {
            Text(it, color = ChallengeError, fontSize = 13.sp)
        }
        // Copied into locals so the null checks smart-cast and the whole branch renders from a
        // single snapshot.
        val openTeam = team
        val current = detail
        if (openTeam != null) {
            Text(openTeam.name, color = ChallengeText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Renders as title, rank and progress, e.g. "Title · #2 · 7/10" for rank 2 with 7
            // approved out of a goal of 10.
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
            // The join row appears only when the team page carries an `incomingId`; the join
            // button stays disabled until the rules box is ticked and nothing is busy.
            if (openTeam.incomingId != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rulesAccepted, onCheckedChange = { rulesAccepted = it })
                    Text(stringResource(R.string.challenges_rules), color = ChallengeText, fontSize = 13.sp)
                }
                Button(
                    enabled = rulesAccepted && !busy,
                    onClick = {
                        scope.launch {
                            // Accepts the invite, then reloads this team within its challenge.
                            error = null
                            teamChallengesScreenRespondInvite(
                                busyState, api, accessToken, openTeam, rulesAcceptedState, scope, detailState, teamState,
                                errorState, itemsState, activeSecondsState, loadingState
                            )
                        }
                    },
                ) {
                    Text(stringResource(R.string.challenges_join))
                }
            }
            // The invite form shows only to managers of teams whose join mode is "invite".
            if (openTeam.canManage && openTeam.joinMode == "invite") {
                OutlinedTextField(
                    value = inviteName,
                    onValueChange = { onInviteNameChange(inviteNameState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Нікнейм") },
                    singleLine = true,
                )
                Button(
                    enabled = inviteName.isNotBlank() && !busy,
                    onClick = {
                        scope.launch {
                            error = null
                            teamChallengesScreenInviteMember(
                                busyState, api, accessToken, openTeam, inviteNameState, scope, detailState, teamState,
                                errorState, itemsState, activeSecondsState, loadingState
                            )
                        }
                    },
                ) {
                    Text("Invite")
                }
                // Only invites whose status is "pending" get a revoke button; this button is not
                // disabled while busy.
                openTeam.invites.filter { it.status == "pending" }.forEach { invite ->
                    TextButton(
                        onClick = {
                            scope.launch {
                                revokeInviteAndReload(
                                    api, accessToken, invite, openTeam, scope, detailState, teamState, busyState,
                                    errorState, itemsState, activeSecondsState, loadingState
                                )
                            }
                        },
                    ) {
                        RevokeInviteLabel(invite)
                    }
                }
            }
        } else if (current != null) {
            Text(current.title, color = ChallengeText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(current.summary, color = ChallengeMuted, fontSize = 13.sp)
            Text(current.rules, color = ChallengeText, fontSize = 14.sp, lineHeight = 20.sp)
            Text(current.instructions, color = ChallengeMuted, fontSize = 13.sp)
            // The rules checkbox appears only while the user has no team in this challenge, since
            // joining and creating are the only actions it gates here.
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
                            error = null
                            // Opens the team page for this row; it receives `teamState` directly
                            // instead of going through `reload`.
                            fetchChallengeTeam(busyState, api, accessToken, item, teamState, errorState)
                        }
                    }) {
                        // A check mark marks the row of the team the user already belongs to.
                        Text(if (item.id == current.myTeamId) "✓ ${item.name}" else item.name)
                    }
                    // Direct joining is offered only for teams in "open" mode and only while the
                    // user has no team.
                    if (current.myTeamId == null && item.joinMode == "open") {
                        Button(
                            enabled = rulesAccepted && !busy,
                            onClick = {
                                scope.launch {
                                    error = null
                                    joinChallengeTeamAndReload(
                                        busyState, api, accessToken, item, current, rulesAcceptedState, scope, detailState,
                                        teamState, errorState, itemsState, activeSecondsState, loadingState
                                    )
                                }
                            },
                        ) {
                            Text(stringResource(R.string.challenges_join))
                        }
                    }
                }
            }
            if (current.canCreateTeam) {
                // Team name, member limit and the closed flag are kept as separate states and all
                // handed to the create action.
                OutlinedTextField(
                    value = teamName,
                    onValueChange = { onTeamNameChange(teamNameState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Назва команди") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = teamLimit,
                    onValueChange = { onTeamLimitChange(teamLimitState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ліміт учасників") },
                    singleLine = true,
                )
                // The invitation-only option appears only when the challenge allows closed teams;
                // otherwise `closedTeam` keeps its last value.
                if (current.allowClosed) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = closedTeam, onCheckedChange = { closedTeam = it })
                        Text("Лише за запрошеннями", color = ChallengeText, fontSize = 13.sp)
                    }
                }
                TeamLimitLabel(current)
                // Enabled only when the rules are accepted, the trimmed name has 3 or more
                // characters and nothing is busy.
                Button(
                    enabled = rulesAccepted && teamName.trim().length >= 3 && !busy,
                    onClick = {
                        scope.launch {
                            error = null
                            createChallengeTeamAction(
                                busyState, api, accessToken, current, teamNameState, closedTeamState, teamLimitState,
                                rulesAcceptedState, scope, detailState, teamState, errorState, itemsState,
                                activeSecondsState, loadingState
                            )
                        }
                    },
                ) {
                    Text(stringResource(R.string.challenges_start))
                }
            }
            // Abandoning is offered only to team members with zero approved actions while the
            // challenge is active; the button is not disabled while busy.
            if (current.myTeamId != null && current.myApproved == 0 && current.status == "active") {
                TextButton(onClick = {
                    scope.launch {
                        leaveChallengeAction(
                            api, accessToken, current, scope, detailState, teamState, busyState, errorState, itemsState,
                            activeSecondsState, loadingState
                        )
                    }
                }) {
                    Text(stringResource(R.string.challenges_abandon))
                }
            }
            // Manual verification: the member submits a proof link for review.
            if (current.myTeamId != null && current.status == "active" && current.verification == "manual") {
                OutlinedTextField(
                    value = proofUrl,
                    onValueChange = { onProofUrlChange(proofUrlState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Посилання на доказ") },
                    singleLine = true,
                )
                Button(
                    enabled = proofUrl.startsWith("http") && !busy,
                    onClick = {
                        scope.launch {
                            error = null
                            submitChallengeAction(
                                busyState, api, accessToken, current, proofUrlState, scope, detailState, teamState,
                                errorState, itemsState, activeSecondsState, loadingState
                            )
                        }
                    },
                ) {
                    Text(stringResource(R.string.challenges_submit))
                }
            }
            // These three verification types share the open, start and finish flow, but only
            // "surfing" gets heartbeats from the effect above.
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
                // A session id of 0 or less means no session is running, so Start is shown;
                // otherwise the timer and Finish are shown.
                if (current.sessionId <= 0L) {
                    // `acceptChallenge` receives the scope itself, so unlike the other buttons its
                    // handler is not wrapped in `scope.launch`.
                    Button(
                        enabled = !busy,
                        onClick = {
                            error = null
                            acceptChallenge(
                                scope, busyState, api, accessToken, current, detailState, teamState, errorState,
                                itemsState, activeSecondsState, loadingState
                            )
                        },
                    ) {
                        Text("Почати")
                    }
                } else {
                    // Shows live progress, e.g. "Активний час: 15 / 60 с" after three heartbeats
                    // that report 15 seconds on a 60-second timer.
                    Text(
                        "Активний час: $activeSeconds / ${current.timerSeconds} с",
                        color = ChallengeAccent,
                        fontSize = 13.sp,
                    )
                    Button(
                        enabled = !busy,
                        onClick = {
                            error = null
                            refreshChallenge(
                                scope, busyState, api, accessToken, current, detailState, teamState, errorState,
                                itemsState, activeSecondsState, loadingState
                            )
                        },
                    ) {
                        Text("Завершити")
                    }
                }
            }
            if (current.myTeamId != null && current.status == "active" && current.verification == "tests") {
                // Answers are keyed by position, so each question's radio group stays separate
                // even when two questions share the same choice texts.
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
                // Enabled only when every question index has a non-blank answer: with three
                // questions and answers for 0 and 2 only, index 1 fails and the button stays off.
                // With no questions, `all` over an empty range returns true.
                Button(
                    enabled = !busy && current.questions.indices.all { !answers[it].isNullOrBlank() },
                    onClick = {
                        error = null
                        submitAnswers(
                            scope, busyState, api, accessToken, current, answersState, detailState, teamState, errorState,
                            itemsState, activeSecondsState, loadingState
                        )
                    },
                ) {
                    Text("Надіслати відповіді")
                }
            }
            // Each action line reads "status · proof", with " — reason" appended only when the
            // reject reason is not blank.
            current.actions.forEach { action ->
                Text(
                    "${action.status} · ${action.proofUrl}${if (action.rejectReason.isBlank()) "" else " — ${action.rejectReason}"}",
                    color = ChallengeMuted,
                    fontSize = 12.sp,
                )
                // Appeals are offered only on rejected actions, and only while the challenge is
                // active or paused.
                if (action.status == "rejected" && current.status in setOf("active", "paused")) {
                    OutlinedTextField(
                        value = if (appealActionId == action.id) appealReason else "",
                        onValueChange = {
                            // A filed appeal belongs to its own action; typing under another action
                            // starts a new appeal.
                            if (appealActionId != action.id) filedAppealId = null
                            setAppealText(action, appealActionIdState, appealReasonState, it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Причина апеляції") },
                    )
                    TextButton(
                        enabled = appealReason.trim().length >= 10 && appealActionId == action.id &&
                            filedAppealId == null && !busy,
                        onClick = {
                            error = null
                            fileAppeal(
                                scope, busyState, api, accessToken, action, current, appealReasonState, filedAppealIdState,
                                detailState, teamState, errorState, itemsState, activeSecondsState, loadingState
                            )
                        },
                    ) {
                        Text("Оскаржити")
                    }
                    // The evidence button appears only after an appeal is filed for this action,
                    // which matches what the picker callback requires.
                    if (filedAppealId != null && appealActionId == action.id) {
                        Button(
                            enabled = !busy,
                            onClick = { pickEvidence(filePicker) },
                        ) {
                            Text("Додати файл")
                        }
                    }
                }
            }
        } else if (items.isEmpty() && !loading) {
            Text(stringResource(R.string.challenges_empty), color = ChallengeMuted)
        } else {
            // Each card opens its challenge through `openCard`, which receives the rules flag and
            // the reload states so it can reset and load the detail.
            items.forEach { item ->
                TextButton(
                    onClick = {
                        openCard(
                            item, rulesAcceptedState, scope, detailState, teamState, api, accessToken, busyState, errorState,
                            itemsState, activeSecondsState, loadingState
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    ChallengeCardContent(item)
                }
            }
        }
    }
}
