/*
 * Restores the stored session, persists the refreshed tokens, then reloads wallet, summary and
 * tasks into Compose states; the outer runCatching swallows failures, so states set before a
 * failure keep their new values.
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
    // Without stored tokens nothing is requested and no state changes.
    if (previousTokens == null) return
    runCatching {
        val restored = api.restore(previousTokens)
        val refreshedTokens = restored.second
        // check throws on a failed save, so unsaved tokens never reach sessionTokens.
        check(tokenStore.save(refreshedTokens)) { "Secure token persistence failed" }
        sessionTokens.value = refreshedTokens
        val accessToken = refreshedTokens.accessToken
        val balances = api.walletBalances(accessToken)
        wallet.value = balances

        // A failed summary request keeps the summary already shown.
        val loadedSummary = runCatching {
            val freshLanguage = languageCode.value
            api.accountSummary(accessToken, freshLanguage)
        }.getOrNull()
        accountSummary.value = loadedSummary ?: accountSummary.value

        // Read again, so a language change during the summary call applies to tasks.
        val freshLanguage = languageCode.value
        val loadedTasks = api.tasks(accessToken, freshLanguage)
        tasks.value = loadedTasks
        taskCatalogItems.value = tasks.value
        // Example: 50 loaded tasks give true, 49 give false.
        taskCatalogHasMore.value = tasks.value.size >= 50
    }
}
