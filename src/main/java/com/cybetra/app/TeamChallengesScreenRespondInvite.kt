package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.teamChallengesScreenRespondInvite(
    busyState: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    page: ChallengeTeamPage,
    rulesAcceptedState: MutableState<Boolean>,
    scope: CoroutineScope,
    detailState: MutableState<TeamChallengeDetail>,
    teamState: MutableState<ChallengeTeamPage>,
    errorState: MutableState<String?>,
    itemsState: MutableState<List<TeamChallengeCard>>,
    activeSecondsState: MutableIntState,
    loadingState: MutableState<Boolean>,
) {
    busyState.value = true
    try {
        // The true argument accepts the invite. The rules checkbox value is sent as it stands,
        // even when unchecked.
        api.respondChallengeInvite(accessToken, page.incomingId, true, rulesAcceptedState.value)
        // Passes both challengeId and teamId so the refresh targets this team within its
        // challenge.
        reload(
            scope,
            detailState,
            teamState,
            api,
            accessToken,
            busyState,
            errorState,
            itemsState,
            activeSecondsState,
            loadingState,
            challengeId = page.challengeId,
            teamId = page.id,
        )
    } catch (e: Throwable) {
        errorState.value = e.message
    }
    busyState.value = false
}
