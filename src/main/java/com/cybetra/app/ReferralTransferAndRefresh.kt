/*
 * Sends a referral balance transfer to a destination with the session token, then refreshes the
 * shared wallet balances for observing UI.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

class ReferralTransferAndRefresh(
    private val api: AuthApi,
    private val sessionTokens: MutableState<ApiTokens?>,
    private val walletState: MutableState<WalletBalances>
) {
    suspend operator fun invoke(amountMicros: Long, destination: String, transferId: String) {
        // A null session aborts before any network call, so no transfer is attempted.
        val currentTokens = sessionTokens.value ?: throw IllegalStateException("Session expired")
        api.transferReferralBalance(
            accessToken = currentTokens.accessToken,
            amountMicros = amountMicros,
            destination = destination,
            transferId = transferId
        )
        walletState.value = api.walletBalances(currentTokens.accessToken)
    }
}
