/*
 * Refreshes the session, stores the new tokens securely, then fetches referral contests with the
 * fresh access token. Progress and failure go out through the Compose states passed in. Any
 * exception from the refresh, the save or the fetch sets the error flag, and the finally block
 * clears the loading flag.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun loadReferralContests(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    referralContestsLoading: MutableState<Boolean>,
    referralContestsError: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    referralContests: MutableState<List<ReferralContest>>
) {
    referralContestsLoading.value = true
    referralContestsError.value = false
    try {
        val tokens = api.restore(currentTokens).second
        // A failed save aborts before sessionTokens or the contest list change, so both keep their
        // previous values.
        if (!tokenStore.save(tokens)) throw IllegalStateException("Secure token persistence failed")
        sessionTokens.value = tokens
        referralContests.value = api.referralContests(tokens.accessToken)
    } catch (_: Exception) {
        referralContestsError.value = true
    } finally {
        referralContestsLoading.value = false
    }
}
