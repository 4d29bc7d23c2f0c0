/*
 * Writes one download progress report, the phase with bytes so far and the total, into the shared
 * update state.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState

fun updateDownloadProgress(
    phase: AppUpdatePhase,
    bytes: Long,
    total: Long,
    updatePhase: MutableState<AppUpdatePhase?>,
    updateBytes: MutableState<Long>,
    updateTotal: MutableState<Long>,
) {
    updatePhase.value = phase
    updateBytes.value = bytes
    updateTotal.value = total
}
