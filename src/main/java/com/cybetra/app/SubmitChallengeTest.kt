/*
 * Submits the user's test answers for a challenge, then calls the scope's reload with the screen's
 * states; exceptions from building, sending or reloading are caught and stored as the error
 * message.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitChallengeTest(
    busy: MutableState<Boolean>,
    api: AuthApi,
    token: String,
    detail: TeamChallengeDetail,
    answers: MutableState<Map<Int, String>>,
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
        val submitted = answers.value
        // One answer per question index; unanswered questions are sent as empty strings.
        val ordered = detail.questions.indices.map { submitted[it].orEmpty() }
        api.submitChallengeTest(token, detail.id, ordered)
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
    // Cleared whether the submission succeeded or failed, since runCatching keeps exceptions from
    // skipping it.
    busy.value = false
}
