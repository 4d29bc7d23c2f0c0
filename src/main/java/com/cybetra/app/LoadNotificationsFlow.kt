/*
 * Refreshes notifications. It restores the session from the given tokens, saves the restored
 * tokens and publishes them to liveSession, then fetches notifications in the current language.
 * Any failure sets the error flag, and the loading flag is cleared in every case.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun loadNotificationsFlow(
    authApi: AuthApi,
    sessionTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    notificationsLoading: MutableState<Boolean>,
    notificationsError: MutableState<Boolean>,
    liveSession: MutableState<ApiTokens>,
    languageCode: MutableState<String>,
    notifications: MutableState<List<UserNotification>>,
    unreadNotifications: MutableState<Int>
) {
    notificationsLoading.value = true
    notificationsError.value = false
    try {
        val restored = authApi.restore(sessionTokens)
        // If saving fails, the function throws before liveSession changes or notifications are
        // fetched.
        if (!tokenStore.save(restored.second)) error("Secure token persistence failed")
        liveSession.value = restored.second
        val page = authApi.notifications(restored.second.accessToken, languageCode.value)
        notifications.value = page.first
        unreadNotifications.value = page.second
    } catch (_: Exception) {
        notificationsError.value = true
    } finally {
        notificationsLoading.value = false
    }
}
