/*
 * Wires the team challenge screen's UI actions to its state holders and API calls. Simple actions
 * write to the passed Compose state directly. Network-backed actions launch a coroutine in the
 * caller's scope and hand the same state holders to a suspend routine, which updates them later.
 * The screen owns all the state; these functions only keep none of it. The composable at the end
 * draws one challenge card's summary.
 */
package com.cybetra.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card text colours, used only by ChallengeCardContent.
 */
private val ChallengeText   = Color(0xFF172033)
private val ChallengeMuted  = Color(0xFF64748B)
private val ChallengeAccent = Color(0xFF009F70)

// Opens the challenge target; a missing handler or bad URL is ignored.
internal fun openTarget(context: Context, current: TeamChallengeDetail) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.targetUrl))) }
}

internal fun acceptChallenge(
    scope: CoroutineScope, busy: MutableState<Boolean>, api: AuthApi, accessToken: String, current: TeamChallengeDetail,
    detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>, error: MutableState<String?>,
    items: MutableState<List<TeamChallengeCard>>, activeSeconds: MutableIntState, loading: MutableState<Boolean>,
) {
    // Returns at once; the work runs in scope, which is also handed on to beginChallengeSession.
    scope.launch { beginChallengeSession(busy, api, accessToken, current, scope, detail, team, error, items, activeSeconds, loading) }
}

/**
 * Same pattern as acceptChallenge: returns at once and launches finishChallengeSession, passing
 * scope on.
 */
internal fun refreshChallenge(
    scope: CoroutineScope, busy: MutableState<Boolean>, api: AuthApi, accessToken: String, current: TeamChallengeDetail,
    detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>, error: MutableState<String?>,
    items: MutableState<List<TeamChallengeCard>>, activeSeconds: MutableIntState, loading: MutableState<Boolean>,
) {
    scope.launch { finishChallengeSession(busy, api, accessToken, current, scope, detail, team, error, items, activeSeconds, loading) }
}

/**
 * Map plus a pair replaces any earlier choice for the same question index. For example, {0:"A"} +
 * (0 to "B") gives {0:"B"}. A new map is assigned rather than mutated, so Compose sees the change.
 */
internal fun chooseAnswer(index: Int, choice: String, answers: MutableState<Map<Int, String>>) {
    answers.value = answers.value + (index to choice)
}

/**
 * The answers holder itself is passed, not a snapshot, so submitChallengeTest reads whatever the
 * map holds when the coroutine runs.
 */
internal fun submitAnswers(
    scope: CoroutineScope, busy: MutableState<Boolean>, api: AuthApi, accessToken: String, current: TeamChallengeDetail,
    answers: MutableState<Map<Int, String>>, detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>,
    error: MutableState<String?>, items: MutableState<List<TeamChallengeCard>>, activeSeconds: MutableIntState, loading: MutableState<Boolean>,
) {
    scope.launch { submitChallengeTest(busy, api, accessToken, current, answers, scope, detail, team, error, items, activeSeconds, loading) }
}

/**
 * Records which action the draft reason belongs to, alongside the text.
 */
internal fun setAppealText(action: ChallengeActionRow, appealActionId: MutableState<Long?>, appealReason: MutableState<String>, text: String) {
    appealActionId.value = action.id
    // Truncates rather than rejects: a 2500-character paste keeps its first 2000 characters, and
    // shorter text is unchanged.
    appealReason.value = text.take(2000)
}

/**
 * Launches teamChallengesScreenAppealAction with the current reason holder and filedAppealId, and
 * returns immediately.
 */
internal fun fileAppeal(
    scope: CoroutineScope, busy: MutableState<Boolean>, api: AuthApi, accessToken: String, action: ChallengeActionRow,
    current: TeamChallengeDetail, appealReason: MutableState<String>, filedAppealId: MutableState<Long?>,
    detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>, error: MutableState<String?>,
    items: MutableState<List<TeamChallengeCard>>, activeSeconds: MutableIntState, loading: MutableState<Boolean>,
) {
    scope.launch { teamChallengesScreenAppealAction(busy, api, accessToken, action, current, appealReason, filedAppealId, scope, detail, team, error, items, activeSeconds, loading) }
}

internal fun pickEvidence(filePicker: ManagedActivityResultLauncher<String, Uri?>) {
    // The MIME filter accepts any file type. The chosen Uri, or null on cancel, arrives in the
    // launcher's registered callback, not here.
    filePicker.launch("*/*")
}

internal fun openCard(
    card: TeamChallengeCard, rulesAccepted: MutableState<Boolean>, scope: CoroutineScope,
    detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>, api: AuthApi, accessToken: String,
    busy: MutableState<Boolean>, error: MutableState<String?>, items: MutableState<List<TeamChallengeCard>>,
    activeSeconds: MutableIntState, loading: MutableState<Boolean>,
) {
    // Cleared before loading so a rules acceptance from a previously opened card does not carry
    // over to this one.
    rulesAccepted.value = false
    // Loads by card.id through the reload extension on the scope, with the same state holders the
    // other actions update.
    scope.reload(detail, team, items, activeSeconds, loading, error, busy, api, accessToken, card.id)
}

/**
 * Title in bold, summary capped at two lines, then a single accent line. With progress 3 and
 * goalCount 10, that line shows verificationKind · 3/10 · prizeLabel.
 */
@Composable
internal fun RowScope.ChallengeCardContent(card: TeamChallengeCard) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(card.title, color = ChallengeText, fontWeight = FontWeight.Bold)
        Text(card.summary, color = ChallengeMuted, fontSize = 12.sp, maxLines = 2)
        Text("${card.verificationKind} · ${card.progress}/${card.goalCount} · ${card.prizeLabel}", color = ChallengeAccent, fontSize = 12.sp)
    }
}
