/*
 * Uploads a picked appeal file, then passes the caller's Compose state holders to scope.reload so
 * the challenge screen refreshes, with busy and error reporting progress and failure.
 */
package com.cybetra.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Uploads the picked appeal file, then reloads the challenge screen data. */
internal suspend fun uploadChallengeAppeal(
    api: AuthApi,
    context: Context,
    accessToken: String,
    appealId: Long,
    uri: Uri,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    detail: MutableState<TeamChallengeDetail?>,
    team: MutableState<ChallengeTeamPage?>,
    items: MutableState<List<TeamChallengeCard>>,
    activeSeconds: MutableIntState,
    loading: MutableState<Boolean>
) {
    busy.value = true
    // Clears any earlier error so that a stale message does not outlive a new attempt.
    error.value = null
    try {
        api.uploadChallengeAppealFile(context, accessToken, appealId, uri)
        // Runs only when the upload returned without throwing.
        scope.reload(detail, team, items, activeSeconds, loading, error, busy, api, accessToken)
    } catch (e: Exception) {
        // Any exception lands here, and its message may be null, which leaves error cleared.
        error.value = e.message
    } finally { busy.value = false }
}
