/*
 * Event handlers and small labels for a team-challenge screen, where every piece of screen state
 * is a MutableState owned by the caller and passed in. Each network handler launches on the given
 * scope, sets busy and clears error, and runs one or two AuthApi calls inside runCatching. On
 * success it replaces the affected state with a freshly fetched team page or challenge detail; on
 * failure it stores the exception message in error. Busy is reset after either outcome. Navigation
 * depth comes from which of team and detail is non-null, and the text handlers only clamp or
 * filter input before storing it.
 */
package com.cybetra.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Private accent colour for the back label and the team rows.
 */
private val ChallengeAccent = Color(0xFF009F70)

/**
 * Internal, so it is visible across the module; here it colours the revoke-invite label.
 */
internal val ChallengeError = Color(0xFFB91C1C)

// Uploads the picked file as proof for the appeal that was just filed.
internal fun onProofFilePicked(
    scope: CoroutineScope,
    filedAppealId: MutableState<Long?>,
    api: AuthApi,
    context: Context,
    accessToken: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    uri: Uri?
) {
    // The id is read once, before launching, so the upload targets the appeal that was filed when
    // the file was picked, even if the state changes later.
    val appealId = filedAppealId.value
    // A cancelled picker (null uri) or no filed appeal makes this a no-op: busy and error are left
    // untouched.
    if (uri != null && appealId != null) {
        scope.launch {
            busy.value = true
            error.value = null
            // A successful upload changes no state; only a failure is reported.
            runCatching {
                api.uploadChallengeAppealFile(
                    context,
                    accessToken,
                    appealId,
                    uri
                )
            }
                .onFailure { error.value = it.message }
            // Reached after both success and failure, so the busy flag cannot stay set.
            busy.value = false
        }
    }
}

// Steps back from the team page to the challenge, then from the challenge to the list.
internal fun onBackClick(
    onBack: () -> Unit,
    team: MutableState<ChallengeTeamPage?>,
    detail: MutableState<TeamChallengeDetail?>,
    rulesAccepted: MutableState<Boolean>
) {
    // The team check comes first, so a team page open on top of a challenge closes only the team
    // page.
    when {
        team.value != null -> team.value = null
        detail.value != null -> {
            detail.value = null
            // Leaving a challenge also drops the rules consent, so the next challenge starts
            // unchecked.
            rulesAccepted.value = false
        }
        else -> onBack()
    }
}

@Composable
internal fun RowScope.BackOrTeamLabel(
    detail: MutableState<TeamChallengeDetail?>,
    team: MutableState<ChallengeTeamPage?>
) {
    // This uses the same null checks as the else branch of onBackClick, so the back text shows
    // exactly when a click would call onBack.
    Text(
        text = "←  " + stringResource(
            if (detail.value == null && team.value == null) {
                R.string.challenges_back
            } else {
                R.string.challenges_team
            }
        ),
        color = ChallengeAccent,
        fontWeight = FontWeight.Bold
    )
}

/**
 * A plain setter for the join consent; the consent is sent with the join request and reset after a
 * successful join.
 */
internal fun onJoinRulesAcceptedChange(rulesAccepted: MutableState<Boolean>, accepted: Boolean) {
    rulesAccepted.value = accepted
}

internal fun onJoinClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    currentTeam: ChallengeTeamPage,
    rulesAccepted: MutableState<Boolean>,
    detail: MutableState<TeamChallengeDetail?>,
    team: MutableState<ChallengeTeamPage?>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        // If the join throws, the refetch is skipped and no state changes except error.
        runCatching {
            api.joinChallengeTeam(
                accessToken,
                currentTeam.id,
                rulesAccepted.value
            )
            api.teamChallenge(accessToken, currentTeam.challengeId)
        }
            .onSuccess {
                // A successful join closes the team page and shows the refreshed challenge in its
                // place.
                team.value = null
                detail.value = it
                rulesAccepted.value = false
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

internal fun onInviteNameChange(inviteName: MutableState<String>, value: String) {
    // A 30-character paste keeps only its first 24 characters.
    inviteName.value = value.take(24)
}

internal fun onInviteClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    currentTeam: ChallengeTeamPage,
    inviteName: MutableState<String>,
    team: MutableState<ChallengeTeamPage?>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            // "  @someone " is sent as "someone"; only one leading @ is removed, so "@@x" becomes
            // "@x".
            api.inviteChallengeMember(
                accessToken,
                currentTeam.id,
                inviteName.value
                    .trim()
                    .removePrefix("@")
            )
            api.challengeTeam(accessToken, currentTeam.id)
        }
            .onSuccess {
                // The name field is cleared only on success, so a failed invite keeps the text for
                // a retry.
                team.value = it
                inviteName.value = ""
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

internal fun onRevokeInviteClick(
    scope: CoroutineScope,
    api: AuthApi,
    accessToken: String,
    invite: ChallengeInvite,
    currentTeam: ChallengeTeamPage,
    team: MutableState<ChallengeTeamPage?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            // After revoking, the team page is refetched so the invite list reflects the server.
            api.revokeChallengeInvite(
                accessToken,
                invite.id
            )
            api.challengeTeam(accessToken, currentTeam.id)
        }
            .onSuccess { team.value = it }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

@Composable
internal fun RowScope.RevokeInviteLabel(invite: ChallengeInvite) {
    Text(
        text = invite.username + " · відкликати",
        color = ChallengeError
    )
}

internal fun onCreateRulesAcceptedChange(rulesAccepted: MutableState<Boolean>, accepted: Boolean) {
    rulesAccepted.value = accepted
}

// Opens the page of the team from the challenge's team list.
internal fun onTeamRowClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    row: ChallengeTeamRow,
    team: MutableState<ChallengeTeamPage?>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            // Setting team non-null is what onBackClick and BackOrTeamLabel treat as the team page
            // being open.
            api.challengeTeam(
                accessToken,
                row.id
            )
        }
            .onSuccess { team.value = it }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

@Composable
internal fun RowScope.TeamRowLabel(row: ChallengeTeamRow, current: TeamChallengeDetail) {
    // A team named A with 3 approved and a goal of 10 reads "A · 3/10".
    Text(
        text = row.name + " · " + row.approved + "/" + current.goal,
        color = ChallengeAccent
    )
}

internal fun onJoinTeamClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    row: ChallengeTeamRow,
    current: TeamChallengeDetail,
    rulesAccepted: MutableState<Boolean>,
    detail: MutableState<TeamChallengeDetail?>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            // Unlike onJoinClick, this takes no team state; it joins from the challenge's list and
            // only refreshes detail.
            api.joinChallengeTeam(
                accessToken,
                row.id,
                rulesAccepted.value
            )
            api.teamChallenge(accessToken, current.id)
        }
            .onSuccess {
                detail.value = it
                rulesAccepted.value = false
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

internal fun onTeamNameChange(teamName: MutableState<String>, value: String) {
    // Names longer than 40 characters are cut to their first 40.
    teamName.value = value.take(40)
}

// Keeps only digits, at most five of them.
internal fun onTeamLimitChange(teamLimit: MutableState<String>, value: String) {
    // For example, "12a34567" becomes "12345".
    teamLimit.value = value.filter { it.isDigit() }.take(5)
}

// Shows the allowed team size; a challenge without an upper bound shows 10000.
@Composable
internal fun TeamLimitLabel(current: TeamChallengeDetail) {
    // With membersMin 2 and membersMax null, the text ends in "2–10000".
    Text(
        text = stringResource(R.string.challenges_limit) + " " + current.membersMin + "–" +
            (current.membersMax ?: 10000)
    )
}

internal fun onClosedTeamChange(closedTeam: MutableState<Boolean>, closed: Boolean) {
    closedTeam.value = closed
}

internal fun onCreateTeamClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    current: TeamChallengeDetail,
    teamName: MutableState<String>,
    closedTeam: MutableState<Boolean>,
    teamLimit: MutableState<String>,
    rulesAccepted: MutableState<Boolean>,
    detail: MutableState<TeamChallengeDetail?>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            // The closed flag maps to "invite" and open to "open"; the fourth argument is always
            // sent empty.
            api.createChallengeTeam(
                accessToken,
                current.id,
                teamName.value.trim(),
                "",
                if (closedTeam.value) "invite" else "open",
                teamLimit.value.toIntOrNull(),
                rulesAccepted.value
            )
            api.teamChallenge(accessToken, current.id)
        }
            .onSuccess {
                detail.value = it
                // Consent is reset after creating a team, as it is after joining one.
                rulesAccepted.value = false
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

internal fun onLeaveTeamClick(
    scope: CoroutineScope,
    api: AuthApi,
    accessToken: String,
    current: TeamChallengeDetail,
    detail: MutableState<TeamChallengeDetail?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            // After leaving, the challenge is refetched so the detail no longer shows the user's
            // team.
            api.leaveChallenge(
                accessToken,
                current.id
            )
            api.teamChallenge(accessToken, current.id)
        }
            .onSuccess { detail.value = it }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}

internal fun onProofUrlChange(proofUrl: MutableState<String>, value: String) {
    // URLs are capped at 500 characters as typed; trimming happens only at submit.
    proofUrl.value = value.take(500)
}

internal fun onSubmitProofClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    current: TeamChallengeDetail,
    proofUrl: MutableState<String>,
    detail: MutableState<TeamChallengeDetail?>,
    error: MutableState<String?>
) {
    scope.launch {
        busy.value = true
        error.value = null
        runCatching {
            // The URL is trimmed and the fourth argument is sent empty.
            api.submitChallengeAction(
                accessToken,
                current.id,
                proofUrl.value.trim(),
                ""
            )
            api.teamChallenge(accessToken, current.id)
        }
            .onSuccess {
                detail.value = it
                // The URL field is cleared only after a successful submit and refetch, so a
                // failure keeps it for a retry.
                proofUrl.value = ""
            }
            .onFailure { error.value = it.message }
        busy.value = false
    }
}
