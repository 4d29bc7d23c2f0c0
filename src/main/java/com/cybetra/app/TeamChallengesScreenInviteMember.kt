/*
 * Invites a member, by trimmed name, to the given challenge team, then clears the name field and
 * reloads with that team selected. Failures surface their message in errorState, and the busy flag
 * is reset either way.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.teamChallengesScreenInviteMember(
    busyState: MutableState<Boolean>,
    api: AuthApi,
    accessToken: String,
    page: ChallengeTeamPage,
    inviteNameState: MutableState<String>,
    scope: CoroutineScope,
    detailState: MutableState<TeamChallengeDetail?>,
    teamState: MutableState<ChallengeTeamPage?>,
    errorState: MutableState<String?>,
    itemsState: MutableState<List<TeamChallengeCard>>,
    activeSecondsState: MutableIntState,
    loadingState: MutableState<Boolean>,
) {
    busyState.value = true
    try {
        api.inviteChallengeMember(accessToken, page.id, inviteNameState.value.trim())
        // The field is cleared only after the invite succeeds, so a failed invite keeps the typed
        // name for a retry.
        inviteNameState.value = ""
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
            selectedTeamId = page.id,
        )
    } catch (e: Throwable) {
        // If e.message is null, errorState is cleared instead of set.
        errorState.value = e.message
    }
    busyState.value = false
}
