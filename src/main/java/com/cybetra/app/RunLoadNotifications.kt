package com.cybetra.app

/**
 * Coroutine body that simply triggers the notification load.
 */
internal suspend fun runLoadNotifications(loadNotifications: () -> Unit) =
    loadNotifications()
