/*
 * Suspending wrapper that only invokes the given notifications loader callback.
 */
package com.cybetra.app

private suspend fun notificationsLoad(loadNotifications: () -> Unit) {
    loadNotifications()
}
