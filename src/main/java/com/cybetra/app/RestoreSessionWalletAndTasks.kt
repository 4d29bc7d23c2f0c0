/*
 * Restores a session from a stored refresh token, saving the new tokens before loading wallet
 * balances and tasks into the given states.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun restoreSession(
    store: SecureTokenStore,
    api: AuthApi,
    sessionTokens: MutableState<ApiTokens?>,
    wallet: MutableState<WalletBalances?>,
    languageCode: MutableState<String>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>
) {
    // Without a stored token nothing changes.
    val refreshToken = store.read() ?: return
    // Failures, including a failed save, are swallowed, and states set earlier keep their values.
    runCatching {
        val (_, restoredTokens) = api.restore(refreshToken)
        check(store.save(restoredTokens)) { "Secure token persistence failed" }
        sessionTokens.value = restoredTokens
        wallet.value = api.walletBalances(restoredTokens.accessToken)
        tasks.value = api.tasks(restoredTokens.accessToken, languageCode.value)
        taskCatalogItems.value = tasks.value
        // 50 or more tasks sets true; 49 sets false.
        taskCatalogHasMore.value = tasks.value.size >= 50
    }
}
