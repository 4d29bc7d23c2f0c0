/*
 * Loads a challenge-team row's page into Compose state, with a busy flag held around the request.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun fetchChallengeTeam(
    busyState: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    row: ChallengeTeamRow,
    teamState: MutableState<ChallengeTeamPage?>,
    errorState: MutableState<String?>,
) {
    busyState.value = true
    // On failure teamState keeps its previous value, and the exception's message (possibly null)
    // goes to errorState.
    runCatching { teamState.value = api.challengeTeam(accessToken, row.id) }.onFailure { errorState.value = it.message }
    busyState.value = false
}
