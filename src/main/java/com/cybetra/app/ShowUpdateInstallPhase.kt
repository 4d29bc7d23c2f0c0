/*
 * Switches the update display to the install phase and records the written and total byte counts
 * for it.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

private suspend fun showUpdateInstallPhase(
    written: Long,
    total: Long,
    updatePhase: MutableState<AppUpdatePhase?>,
    updateBytes: MutableState<Long?>,
    updateTotal: MutableState<Long?>
) {
    updatePhase.value = AppUpdatePhase.INSTALL
    updateBytes.value = written
    updateTotal.value = total
}
