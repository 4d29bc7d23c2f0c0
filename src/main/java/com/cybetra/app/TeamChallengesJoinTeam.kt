/*
 * Joins the chosen challenge team, sending the current rules-accepted flag, then reloads the
 * challenge data with the current challenge kept selected. The busy flag covers both steps, and
 * any failure in either becomes an error message.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun joinChallengeTeamAndReload(
    busyState: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    row: ChallengeTeamRow,
    current: TeamChallengeDetail,
    rulesAcceptedState: MutableState<Boolean>,
    scope: CoroutineScope,
    detailState: MutableState<TeamChallengeDetail?>,
    teamState: MutableState<ChallengeTeamPage?>,
    errorState: MutableState<String?>,
    itemsState: MutableState<List<TeamChallengeCard>>,
    activeSecondsState: MutableIntState,
    loadingState: MutableState<Boolean>,
) {
    busyState.value = true
    // Reload runs only if the join call returns without throwing.
    runCatching { api.joinChallengeTeam(accessToken, row.id, rulesAcceptedState.value); scope.reload(detailState, teamState, itemsState, activeSecondsState, loadingState, errorState, busyState, api, accessToken, selectedId = current.id) }.onFailure { errorState.value = it.message }
    busyState.value = false
}
