/*
 * Restores a saved session and fills the Compose states with wallet balances, account summary and
 * the first task list. The restored tokens are persisted and published before any data request, so
 * a later failure still leaves them in place. Any exception ends the block silently, keeping
 * whatever states were already set.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun loadAccountData(
    tokenStore: SecureTokenStore,
    api: AuthApi,
    sessionTokens: MutableState<ApiTokens?>,
    wallet: MutableState<WalletBalances>,
    languageCode: MutableState<String>,
    accountSummary: MutableState<AccountSummary>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>
) {
    // With no saved tokens nothing is requested and every state stays as it was.
    val saved = tokenStore.read() ?: return
    runCatching {
        val tokens = api.restore(saved).second
        tokenStore.save(tokens)
        sessionTokens.value = tokens
        wallet.value = api.walletBalances(tokens.accessToken)
        // A failed summary request keeps the previous summary
        accountSummary.value = runCatching {
            api.accountSummary(tokens.accessToken, languageCode.value)
        }.getOrNull() ?: accountSummary.value
        tasks.value = api.tasks(tokens.accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // A result of at least 50 tasks is taken to mean more may exist; for example, 49 tasks
        // gives false.
        taskCatalogHasMore.value = tasks.value.size >= 50
    }
}
