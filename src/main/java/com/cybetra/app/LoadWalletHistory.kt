/*
 * Runs the same refresh, persist and publish sequence as the referral loader, then fetches the
 * wallet ledger history. Loading is raised and any old error is cleared before the network work
 * starts.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun loadWalletHistory(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    historyLoading: MutableState<Boolean>,
    historyLoadError: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    walletHistory: MutableState<List<LedgerMovement>>,
    historyLoaded: MutableState<Boolean>
) {
    historyLoading.value = true
    historyLoadError.value = false
    try {
        val tokens = api.restore(currentTokens).second
        if (!tokenStore.save(tokens)) throw IllegalStateException("Secure token persistence failed")
        sessionTokens.value = tokens
        walletHistory.value = api.walletHistory(tokens.accessToken)
        // Set only after a successful fetch, so on failure historyLoaded keeps whatever value it
        // had while historyLoadError turns true.
        historyLoaded.value = true
    } catch (_: Exception) {
        historyLoadError.value = true
    } finally {
        historyLoading.value = false
    }
}
