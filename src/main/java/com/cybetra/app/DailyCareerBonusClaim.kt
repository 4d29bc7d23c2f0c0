/*
 * Claims the daily career bonus while holding a busy flag, applies the reward to the cached
 * summary, shows a toast, then re-fetches summary and wallet. On failure it re-fetches the summary
 * first, so an already-claimed bonus gets a different message.
 */
package com.cybetra.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.claimDailyCareerBonus(
    api: AuthApi,
    tokens: ApiTokens,
    activityContext: Context,
    context: Context,
    dailyCareerBonusBusy: MutableState<Boolean>,
    accountSummary: MutableState<AccountSummary?>,
    languageCode: MutableState<String>,
    wallet: MutableState<WalletBalances?>
) {
    dailyCareerBonusBusy.value = true
    try {
        val result = api.claimDailyCareerBonus(tokens.accessToken)
        // A missing "points" value falls back to the summary's bonus points, or 3.0 when no
        // summary is loaded.
        val claimedPoints = result.optDouble(
            "points",
            accountSummary.value?.dailyCareerBonusPoints ?: 3.0
        )
        val claimedCash = result.optString(
            "cash_usd",
            accountSummary.value?.dailyCareerBonusCashUsd ?: "0.02"
        )
        // When the summary is null, copy and its arguments are skipped and it stays null;
        // otherwise points are added locally, e.g. 12.0 + 3.0 gives 15.0.
        accountSummary.value = accountSummary.value?.copy(
            careerPoints = accountSummary.value!!.careerPoints + claimedPoints,
            dailyCareerBonusToday = true,
            dailyCareerBonusClaimable = false
        )
        // A cash amount that fails to parse or is zero, such as "0.00", selects the points-only
        // message.
        val hasCashReward = claimedCash.toBigDecimalOrNull()?.let { it > BigDecimal.ZERO } == true
        val message = if (hasCashReward) {
            activityContext.getString(
                R.string.daily_career_bonus_success,
                formatCareerPoints(claimedPoints),
                claimedCash
            )
        } else {
            activityContext.getString(
                R.string.daily_career_bonus_points_only_success,
                formatCareerPoints(claimedPoints)
            )
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        // Each refresh is wrapped separately, so a failure keeps the local values and never
        // reaches the outer catch.
        runCatching {
            api.accountSummary(tokens.accessToken, languageCode.value)
        }.onSuccess { accountSummary.value = it }
        runCatching {
            api.walletBalances(tokens.accessToken)
        }.onSuccess { wallet.value = it }
    } catch (error: Exception) {
        runCatching {
            api.accountSummary(tokens.accessToken, languageCode.value)
        }.onSuccess { accountSummary.value = it }
        val message = if (accountSummary.value?.dailyCareerBonusToday == true) {
            activityContext.getString(R.string.daily_career_bonus_received)
        } else {
            error.message ?: activityContext.getString(R.string.network_error)
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    } finally {
        dailyCareerBonusBusy.value = false
    }
}
