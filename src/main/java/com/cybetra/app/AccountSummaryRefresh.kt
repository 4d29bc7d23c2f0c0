/*
 * Fetches the account summary in the selected language into shared state, clearing it and setting
 * an error flag when the call throws.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

private suspend fun accountSummaryRefresh(
    api: AuthApi,
    tokens: ApiTokens,
    languageCode: MutableState<String>,
    accountSummary: MutableState<AccountSummary?>,
    accountSummaryError: MutableState<Boolean>
) {
    try {
        accountSummary.value = api.accountSummary(tokens.accessToken, languageCode.value)
        accountSummaryError.value = false
    } catch (error: Exception) {
        // Stale data is dropped on failure.
        accountSummary.value = null
        accountSummaryError.value = true
    }
}
