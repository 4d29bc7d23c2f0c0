/*
 * Refreshes and securely saves tokens, then marks every notification read on the server. The local
 * list and unread count are updated without a refetch. Any exception raises notificationsError,
 * and the finally block resets loading.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

internal suspend fun markNotificationsRead(
    api: AuthApi,
    currentTokens: ApiTokens,
    tokenStore: SecureTokenStore,
    notificationsLoading: MutableState<Boolean>,
    notificationsError: MutableState<Boolean>,
    sessionTokens: MutableState<ApiTokens?>,
    notifications: MutableState<List<UserNotification>>,
    unreadNotifications: MutableState<Int>
) {
    notificationsLoading.value = true
    notificationsError.value = false
    try {
        val tokens = api.restore(currentTokens).second
        if (!tokenStore.save(tokens)) throw IllegalStateException("Secure token persistence failed")
        sessionTokens.value = tokens
        // If this request throws, the list and count stay unchanged, even though the refreshed
        // tokens were already saved and published.
        api.markNotificationsRead(tokens.accessToken)
        // Unread entries are marked locally so the list reflects the server state without a reload
        notifications.value = notifications.value.map { if (it.readAt == null) it.copy(readAt = "read") else it }
        // Zeroed only after the server call succeeds, which keeps the counter consistent with the
        // locally updated list.
        unreadNotifications.value = 0
    } catch (_: Exception) {
        notificationsError.value = true
    } finally {
        notificationsLoading.value = false
    }
}
