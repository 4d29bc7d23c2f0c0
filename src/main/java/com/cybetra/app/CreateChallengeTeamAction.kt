/*
 * Creates a team on the given challenge from the form state, then clears the name and reloads the
 * challenge data with this challenge still selected. busy is set before the request and cleared
 * after it whether or not it failed, and a thrown exception leaves its message in error.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun createChallengeTeamAction(busy: MutableState<Boolean>, api: AuthApi, accessToken: String, current: TeamChallengeDetail, teamName: MutableState<String>, closedTeam: MutableState<Boolean>, teamLimit: MutableState<String>, rulesAccepted: MutableState<Boolean>, scope: CoroutineScope, detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>, error: MutableState<String?>, items: MutableState<List<TeamChallengeCard>>, activeSeconds: MutableIntState, loading: MutableState<Boolean>) {
    busy.value = true
    runCatching {
        api.createChallengeTeam(
            accessToken = accessToken,
            challengeId = current.id,
            name = teamName.value.trim(),
            description = "",
            joinMode = if (closedTeam.value) "invite" else "open",
            memberLimit = teamLimit.value.toIntOrNull(),
            rulesAccepted = rulesAccepted.value,
        )
        // Runs only if the create call returned without throwing, so a failed attempt keeps the
        // typed name.
        teamName.value = ""
        scope.reload(
            detail = detail,
            team = team,
            api = api,
            accessToken = accessToken,
            busy = busy,
            error = error,
            items = items,
            activeSeconds = activeSeconds,
            loading = loading,
            selectedId = current.id,
        )
    }.onFailure { error.value = it.message }
    busy.value = false
}
