/*
 * Ends a challenge's running session through the API, then calls the scope's reload with the
 * screen's states; any exception from either step is stored as the error message.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun finishChallengeSession(
    busy: MutableState<Boolean>,
    api: AuthApi,
    token: String,
    detail: TeamChallengeDetail,
    scope: CoroutineScope,
    detailState: MutableState<TeamChallengeDetail?>,
    cache: MutableState<ChallengeTeamPage?>,
    error: MutableState<String?>,
    challenges: MutableState<List<TeamChallengeCard>>,
    activeDurationSeconds: MutableIntState,
    loading: MutableState<Boolean>
) {
    busy.value = true
    runCatching {
        // The session is addressed by the detail's sessionId, while reload below still uses
        // detail.id; if this call throws, reload is skipped.
        api.finishChallengeSession(token, detail.sessionId)
        scope.reload(
            detailState,
            cache,
            challenges,
            activeDurationSeconds,
            loading,
            error,
            busy,
            api,
            token,
            detail.id
        )
    }.onFailure { error.value = it.message }
    busy.value = false
}
