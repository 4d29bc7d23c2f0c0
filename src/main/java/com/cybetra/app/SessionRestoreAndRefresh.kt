/*
 * Restores the session from saved tokens, persists and publishes the refreshed tokens, then loads
 * wallet balances; every failure is swallowed.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SessionRestoreAndRefresh(
    private val api: AuthApi,
    private val currentTokens: ApiTokens,
    private val tokenStore: SecureTokenStore,
    private val sessionTokens: MutableState<ApiTokens?>,
    private val walletState: MutableState<WalletBalances>
) {
    suspend operator fun CoroutineScope.invoke() {
        runCatching {
            val session = api.restore(currentTokens)
            // A failed save throws here, so the in-memory session and wallet stay unchanged.
            check(tokenStore.save(session.second)) { "Secure token persistence failed" }
            sessionTokens.value = session.second
            walletState.value = api.walletBalances(session.second.accessToken)
        }
    }
}
