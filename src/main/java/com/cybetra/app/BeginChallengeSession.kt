/*
 * Starts a session for a team challenge through the API, then hands the screen's states and the
 * challenge id to the scope's reload; any exception from either step becomes the error message
 * instead of propagating.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun beginChallengeSession(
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
        api.beginChallengeSession(token, detail.id)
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
    // Runs after success or failure alike, because runCatching stops an exception from skipping
    // this reset.
    busy.value = false
}
