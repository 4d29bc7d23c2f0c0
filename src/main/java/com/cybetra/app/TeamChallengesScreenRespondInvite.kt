/*
 * Accepts the incoming invite for a challenge team, sending whether the rules were accepted, then
 * reloads with both the challenge and the team selected. Cancellation is rethrown, while other
 * failures surface their message in errorState.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.teamChallengesScreenRespondInvite(
    busyState: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    page: ChallengeTeamPage,
    rulesAcceptedState: MutableState<Boolean>,
    scope: CoroutineScope,
    detailState: MutableState<TeamChallengeDetail?>,
    teamState: MutableState<ChallengeTeamPage?>,
    errorState: MutableState<String?>,
    itemsState: MutableState<List<TeamChallengeCard>>,
    activeSecondsState: MutableIntState,
    loadingState: MutableState<Boolean>,
) {
    // With no incoming invite id there is nothing to answer, so the function returns before
    // touching busyState.
    val incomingId = page.incomingId ?: return
    busyState.value = true
    try {
        // The third argument is fixed to true, so this path only accepts. The rules flag is read
        // at call time.
        api.respondChallengeInvite(accessToken, incomingId, true, rulesAcceptedState.value)
        scope.reload(
            detailState,
            teamState,
            itemsState,
            activeSecondsState,
            loadingState,
            errorState,
            busyState,
            api,
            accessToken,
            selectedId = page.challengeId,
            selectedTeamId = page.id,
        )
    } catch (e: CancellationException) {
        // This lets coroutine cancellation propagate instead of being shown as an error message.
        throw e
    } catch (e: Throwable) {
        errorState.value = e.message
    }
    busyState.value = false
}
