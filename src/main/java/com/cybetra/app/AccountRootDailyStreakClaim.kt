/*
 * Claims the daily streak reward and toasts the amount taken from amount_micros, then refreshes
 * the account summary and wallet. If the claim fails, it still refreshes the summary and toasts
 * the error message.
 */
package com.cybetra.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun claimDailyStreak(
    api: AuthApi,
    tokens: ApiTokens,
    context: Context,
    activityContext: Context,
    dailyStreakBusy: MutableState<Boolean>,
    languageCode: MutableState<String>,
    accountSummary: MutableState<AccountSummary?>,
    wallet: MutableState<WalletBalances?>,
) {
    dailyStreakBusy.value = true
    try {
        val json = api.claimDailyStreak(tokens.accessToken)
        // optLong gives 0 when amount_micros is missing, so the toast then formats a zero amount.
        val micros = json.optLong("amount_micros")
        val amountStr = formatUsdMicros(micros)
        Toast.makeText(
            context,
            activityContext.getString(R.string.streak_success, amountStr),
            Toast.LENGTH_LONG,
        ).show()
        // Each refresh is wrapped separately, so a failed summary fetch does not stop the wallet
        // fetch and never reaches the catch block.
        runCatching {
            api.accountSummary(tokens.accessToken, languageCode.value)
        }.onSuccess { accountSummary.value = it }
        runCatching {
            api.walletBalances(tokens.accessToken)
        }.onSuccess { wallet.value = it }
    } catch (e: Exception) {
        runCatching {
            api.accountSummary(tokens.accessToken, languageCode.value)
        }.getOrNull()?.let { accountSummary.value = it }
        Toast.makeText(
            context,
            e.message ?: activityContext.getString(R.string.network_error),
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        dailyStreakBusy.value = false
    }
}
