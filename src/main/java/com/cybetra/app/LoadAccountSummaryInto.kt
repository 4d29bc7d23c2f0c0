/*
 * Fetches the account summary in the current language into Compose state, setting an error flag
 * instead on failure.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun loadAccountSummaryInto(
    api: AuthApi,
    tokens: ApiTokens,
    languageCode: MutableState<String>,
    accountSummary: MutableState<AccountSummary?>,
    accountSummaryError: MutableState<Boolean>
) {
    try {
        val summary = api.accountSummary(tokens.accessToken, languageCode.value)
        accountSummary.value = summary
        accountSummaryError.value = false
    } catch (_: Exception) {
        accountSummary.value = null
        accountSummaryError.value = true
    }
}
