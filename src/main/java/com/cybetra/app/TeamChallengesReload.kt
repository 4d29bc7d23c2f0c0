/*
 * Launches one coroutine that fetches the team challenge list, then the selected challenge and
 * team when their ids are not null, writing each result into Compose state. Calls run in order, so
 * a failure skips the later fetches.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reloads the team challenge list and, when an id is given, the selected challenge
// and team; by default the ones currently shown.
internal fun CoroutineScope.reload(
    detail: MutableState<TeamChallengeDetail?>,
    team: MutableState<ChallengeTeamPage?>,
    items: MutableState<List<TeamChallengeCard>>,
    activeSeconds: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    selectedId: Long? = detail.value?.id,
    selectedTeamId: Long? = team.value?.id,
) {
    launch {
        busy.value = true
        error.value = null
        try {
            items.value = api.teamChallenges(accessToken)
            // The default ids are read when reload is called, not when the coroutine runs; a null
            // id skips that fetch and keeps the old value.
            selectedId?.let {
                val value = api.teamChallenge(accessToken, it)
                detail.value = value
                activeSeconds.intValue = value.activeSeconds
            }
            selectedTeamId?.let {
                team.value = api.challengeTeam(accessToken, it)
            }
        } catch (problem: Exception) {
            // Exception messages can be null, so error may stay null after a failure.
            error.value = problem.message
        } finally {
            // Runs on success and failure; loading is only cleared here, never set.
            busy.value = false
            loading.value = false
        }
    }
}
