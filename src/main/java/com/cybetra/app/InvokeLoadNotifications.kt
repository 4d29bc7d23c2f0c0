/*
 * Calls the supplied notification loader once, synchronously, adding no behaviour around it.
 */
package com.cybetra.app

fun invokeLoadNotifications(loadNotifications: () -> Unit) {
    loadNotifications()
}
