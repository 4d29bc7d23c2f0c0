/*
 * Restores a session from the stored refresh token, then loads wallet, account, task and history
 * data into the given states in order. With no stored token nothing changes.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun restoreSession(
    store: SecureTokenStore,
    api: AuthApi,
    automatic: Boolean,
    sessionTokens: MutableState<ApiTokens?>,
    wallet: MutableState<WalletBalances>,
    languageCode: MutableState<String>,
    accountSummary: MutableState<AccountSummary?>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
) {
    store.read()?.let { refresh ->
        runCatching {
            val (_, tokens) = api.restore(refresh)
            check(store.save(tokens)) { "Secure token persistence failed" }
            sessionTokens.value = tokens
            wallet.value = api.walletBalances(tokens.accessToken)
            // A failed summary request keeps the previous summary instead of clearing it.
            accountSummary.value =
                runCatching { api.accountSummary(tokens.accessToken, languageCode.value) }
                    .getOrNull() ?: accountSummary.value
            tasks.value = api.tasks(tokens.accessToken, languageCode.value)
            val wantedCategory = if (automatic) "auto_surfing" else "surfing"
            val loadedCatalog = runCatching {
                api.surfingTasks(tokens.accessToken, automatic = automatic)
            }.getOrElse {
                tasks.value.filter { it.categoryCode == wantedCategory }
            }
            // Keep every other category and replace the wanted one with the loaded catalog.
            taskCatalogItems.value =
                tasks.value.filter { it.categoryCode != wantedCategory } + loadedCatalog
            // Measured on the general task list, not the catalog: 50 tasks gives true, 49 false.
            taskCatalogHasMore.value = tasks.value.size >= 50
            taskHistory.value = api.taskHistory(tokens.accessToken, languageCode.value)
        }
    }
}
