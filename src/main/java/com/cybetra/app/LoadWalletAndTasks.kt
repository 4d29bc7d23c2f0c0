/*
 * Restores the session from saved tokens, then loads wallet balances and the task list, seeding
 * the catalog with that list as its first page. Any failure inside runCatching is swallowed,
 * leaving the remaining state unchanged.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun loadWalletAndTasks(
    tokenStore: SecureTokenStore,
    api: AuthApi,
    sessionTokens: MutableState<ApiTokens?>,
    wallet: MutableState<WalletBalances?>,
    languageCode: MutableState<String>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>
) {
    val saved = tokenStore.read() ?: return
    runCatching {
        val restored = api.restore(saved).second
        // A false save result throws here, so session, wallet and tasks keep their old values.
        check(tokenStore.save(restored)) { "Secure token persistence failed" }
        sessionTokens.value = restored
        wallet.value = api.walletBalances(restored.accessToken)
        tasks.value = api.tasks(restored.accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // A full first page means more tasks may be available.
        taskCatalogHasMore.value = tasks.value.size >= 50
    }
}
