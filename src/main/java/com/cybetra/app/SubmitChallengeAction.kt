/*
 * Submits proof for the given challenge from the trimmed URL field, then clears the field and
 * reloads the challenge data with this challenge still selected. busy brackets the whole attempt,
 * and a thrown exception leaves its message in error.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitChallengeAction(busy: MutableState<Boolean>, api: AuthApi, accessToken: String, current: TeamChallengeDetail, proofUrl: MutableState<String>, scope: CoroutineScope, detail: MutableState<TeamChallengeDetail?>, team: MutableState<ChallengeTeamPage?>, error: MutableState<String?>, items: MutableState<List<TeamChallengeCard>>, activeSeconds: MutableIntState, loading: MutableState<Boolean>) {
    busy.value = true
    runCatching {
        api.submitChallengeAction(
            accessToken = accessToken,
            challengeId = current.id,
            proofUrl = proofUrl.value.trim(),
            comment = "",
        )
        // Cleared only after the submit call returns, so a failed submit keeps the entered URL.
        proofUrl.value = ""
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
