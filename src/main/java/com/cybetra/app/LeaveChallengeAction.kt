/*
 * Leaves the given challenge and then reloads the challenge data with it still selected, storing
 * any failure's message in error. busy is not raised here; it is only passed on to reload.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun leaveChallengeAction(api: AuthApi, accessToken: String, current: TeamChallengeDetail, scope: CoroutineScope, detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>, busy: MutableState<Boolean>, error: MutableState<String?>, items: MutableState<List<TeamChallengeCard>>, activeSeconds: MutableIntState, loading: MutableState<Boolean>) {
    runCatching {
        api.leaveChallenge(accessToken, current.id)
        // Skipped when the leave call throws, so no refresh follows a rejected leave.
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
}
