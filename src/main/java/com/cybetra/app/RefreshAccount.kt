/*
 * Refreshes the stored session through the API, saves the new tokens, then reloads wallet, summary
 * and tasks into Compose state; any failure quietly ends the refresh, keeping values already set.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun refreshAccount(
    tokenStore: SecureTokenStore,
    api: AuthApi,
    sessionTokens: MutableState<ApiTokens?>,
    wallet: MutableState<WalletBalances>,
    languageCode: MutableState<String>,
    accountSummary: MutableState<AccountSummary>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
) {
    val previousTokens = tokenStore.read()
    // No stored tokens means no request and no state change.
    if (previousTokens == null) return
    runCatching {
        val refreshedTokens = api.restore(previousTokens).second
        // A failed save throws before session state is touched, ending the refresh.
        check(tokenStore.save(refreshedTokens)) { "Secure token persistence failed" }
        sessionTokens.value = refreshedTokens
        val accessToken = refreshedTokens.accessToken
        wallet.value = api.walletBalances(accessToken)

        // A failed summary request keeps the summary already shown.
        accountSummary.value = runCatching {
            api.accountSummary(accessToken, languageCode.value)
        }.getOrNull() ?: accountSummary.value

        tasks.value = api.tasks(accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // Exactly 50 tasks sets this to true; 49 tasks sets it to false.
        taskCatalogHasMore.value = tasks.value.size >= 50
    }
}
