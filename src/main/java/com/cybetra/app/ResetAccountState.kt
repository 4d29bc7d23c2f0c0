/*
 * Logs out and wipes all per-account UI state so that a signed-out session starts from empty. The
 * busy flag brackets the whole sequence: it is raised before the network logout and lowered only
 * after every state holder is reset, so callers can block input meanwhile. The remote logout runs
 * first, using the saved tokens. The secure store is then cleared, and each list, flag, counter
 * and nullable value returns to its empty, false, zero or null default.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun resetAccountState(
    saved: ApiTokens?,
    api: AuthApi,
    tokenStore: SecureTokenStore,
    busy: MutableState<Boolean>,
    account: MutableState<Account?>,
    wallet: MutableState<WalletBalances?>,
    accountSummary: MutableState<AccountSummary?>,
    accountSummaryError: MutableState<Boolean>,
    notifications: MutableState<List<UserNotification>>,
    unreadNotifications: MutableState<Int>,
    walletHistory: MutableState<List<LedgerMovement>>,
    taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    historyVisible: MutableState<Boolean>,
    historyLoaded: MutableState<Boolean>,
    historyLoadError: MutableState<Boolean>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    youtubeProfileUrl: MutableState<String>,
    youtubeProfileReady: MutableState<Boolean>,
    youtubeActionReturn: MutableState<String?>,
    tasksLoading: MutableState<Boolean>,
    tasksLoadError: MutableState<Boolean>,
    taskCatalogHasMore: MutableState<Boolean>,
    taskHistoryLoading: MutableState<Boolean>,
    taskHistoryError: MutableState<Boolean>,
    earningCategories: MutableState<List<EarningCategory>>,
    referralContests: MutableState<List<ReferralContest>>,
    referralContestsLoading: MutableState<Boolean>,
    referralContestsError: MutableState<Boolean>,
    categoriesLoadError: MutableState<Boolean>
) {
    busy.value = true
    // With no saved tokens there is nothing to revoke remotely, so only the local reset runs.
    if (saved != null) {
        try {
            api.logout(saved)
        } catch (_: Exception) {
            // Logout errors are ignored; local credentials are cleared regardless.
        }
    }
    tokenStore.clear()
    account.value = null
    wallet.value = null
    accountSummary.value = null
    accountSummaryError.value = false
    notifications.value = emptyList()
    unreadNotifications.value = 0
    walletHistory.value = emptyList()
    taskHistory.value = emptyList()
    historyVisible.value = false
    historyLoaded.value = false
    historyLoadError.value = false
    tasks.value = emptyList()
    taskCatalogItems.value = emptyList()
    // An empty string, not null, marks that no profile URL is set, and readiness is reset with it.
    youtubeProfileUrl.value = ""
    youtubeProfileReady.value = false
    youtubeActionReturn.value = null
    tasksLoading.value = false
    tasksLoadError.value = false
    taskCatalogHasMore.value = false
    taskHistory.value = emptyList()
    taskHistoryLoading.value = false
    taskHistoryError.value = false
    earningCategories.value = emptyList()
    referralContests.value = emptyList()
    referralContestsLoading.value = false
    referralContestsError.value = false
    categoriesLoadError.value = false
    // Lowered last, after every reset, so no screen sees busy cleared while the state is only
    // partly reset.
    busy.value = false
}
