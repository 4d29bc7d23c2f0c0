/*
 * Moves advertising balance using the session's access token, then reloads wallet balances into
 * shared Compose state so observers see the result.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

class AdvertisingTransferAndRefresh(
    private val api: AuthApi,
    private val sessionTokens: MutableState<ApiTokens?>,
    private val walletState: MutableState<WalletBalances>
) {
    suspend operator fun invoke(amountMicros: Long, transferId: String) {
        val currentTokens = sessionTokens.value ?: throw IllegalStateException("Session expired")
        api.transferAdvertisingBalance(
            accessToken = currentTokens.accessToken,
            amountMicros = amountMicros,
            transferId = transferId
        )
        // Skipped if the transfer throws, so the wallet keeps its previous balances.
        walletState.value = api.walletBalances(currentTokens.accessToken)
    }
}
