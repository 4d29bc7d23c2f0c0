/*
 * Runs one app version check: it first resets the shared update flags, then keeps the result only
 * when the server forces an update, and flags any failure. versionChecked ends true whether the
 * call succeeds or fails.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

suspend fun checkAppVersion(
    api: AuthApi,
    versionCheckBusy: MutableState<Boolean>,
    versionChecked: MutableState<Boolean>,
    versionCheckError: MutableState<Boolean>,
    updatePhase: MutableState<AppUpdatePhase?>,
    updateAwaitingConfirm: MutableState<Boolean>,
    appUpdate: MutableState<AppVersionInfo?>,
) {
    versionCheckBusy.value = true
    versionChecked.value = false
    versionCheckError.value = false
    updatePhase.value = null
    updateAwaitingConfirm.value = false
    try {
        val u = api.appVersion()
        // An update that is not forced sets appUpdate to null.
        appUpdate.value = if (u.forceUpdate) u else null
    } catch (_: Exception) {
        versionCheckError.value = true
    } finally {
        versionChecked.value = true
        versionCheckBusy.value = false
    }
}
