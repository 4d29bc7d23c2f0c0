/*
 * Revokes a challenge invite, then reloads the challenge data with the current team selected,
 * handing all the shared state holders on to the reload.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the join flow, this function sets no busy flag itself: busyState is only passed on to
 * reload, and errorState is never written here.
 */
suspend fun revokeInviteAndReload(
    api: AuthApi,
    accessToken: String,
    invite: ChallengeInvite,
    currentTeam: ChallengeTeamPage,
    scope: CoroutineScope,
    detailState: MutableState<TeamChallengeDetail?>,
    teamState: MutableState<ChallengeTeamPage?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    itemsState: MutableState<List<TeamChallengeCard>>,
    activeSecondsState: MutableIntState,
    loadingState: MutableState<Boolean>,
) {
    // A failed revoke or reload is silently ignored.
    runCatching { api.revokeChallengeInvite(accessToken, invite.id); scope.reload(detailState, teamState, itemsState, activeSecondsState, loadingState, errorState, busyState, api, accessToken, selectedTeamId = currentTeam.id) }
}
