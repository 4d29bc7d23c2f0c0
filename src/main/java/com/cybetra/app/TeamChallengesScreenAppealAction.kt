/*
 * Files an appeal on a challenge action with the trimmed reason, stores the returned appeal id and
 * refreshes the detail for the same challenge.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.teamChallengesScreenAppealAction(
    busyState: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    row: ChallengeActionRow,
    current: TeamChallengeDetail,
    appealReasonState: MutableState<String>,
    filedAppealIdState: MutableState<Long?>,
    scope: CoroutineScope,
    detailState: MutableState<TeamChallengeDetail?>,
    teamState: MutableState<ChallengeTeamPage?>,
    errorState: MutableState<String?>,
    itemsState: MutableState<List<TeamChallengeCard>>,
    activeSecondsState: MutableIntState,
    loadingState: MutableState<Boolean>,
) {
    // Stays raised through both calls and is cleared at the end whether they succeed or throw,
    // since every Throwable is caught.
    busyState.value = true
    try {
        filedAppealIdState.value = api.appealChallengeAction(accessToken, row.id, appealReasonState.value.trim())
        // Runs on the passed scope rather than the receiver, with current.id kept selected.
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
            selectedId = current.id,
        )
    } catch (e: Throwable) {
        // If reload throws after a successful appeal, the new appeal id stays stored beside this
        // message.
        errorState.value = e.message
    }
    busyState.value = false
}
