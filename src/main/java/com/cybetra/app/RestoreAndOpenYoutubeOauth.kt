/*
 * Refreshes and saves the session tokens, then fetches a YouTube OAuth URL with the new access
 * token and opens it through a view intent. taskBusy is held for the run and always released in
 * finally, and any error is shown through messageState.
 */
package com.cybetra.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun restoreAndOpenYoutubeOauth(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    activityContext: Context,
    taskBusy: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    messageState: MutableState<String?>
) {
    taskBusy.value = true
    try {
        val refreshedTokens = api.restore(currentTokens).second
        if (!tokenStore.save(refreshedTokens)) {
            throw IllegalStateException("Secure token persistence failed")
        }
        sessionTokens.value = refreshedTokens
        val oauthUrl = api.youtubeOauthUrl(refreshedTokens.accessToken)
        // Errors from startActivity, such as no app able to open the URL, are caught below like
        // network errors.
        activityContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(oauthUrl)))
    } catch (failure: Exception) {
        messageState.value = failure.message ?: activityContext.getString(R.string.network_error)
    } finally {
        taskBusy.value = false
    }
}
