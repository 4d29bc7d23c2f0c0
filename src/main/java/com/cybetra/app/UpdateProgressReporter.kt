/*
 * Forwards download byte counts to the update progress helper on the main dispatcher, tagging the
 * phase as install, so Compose state is written on the UI thread.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportUpdateProgress(
    written: Long,
    total: Long,
    updatePhase: MutableState<AppUpdatePhase?>,
    updateBytes: MutableState<Long>,
    updateTotal: MutableState<Long>
) {
    withContext(Dispatchers.Main) {
        updateDownloadProgress(AppUpdatePhase.INSTALL, written, total, updatePhase, updateBytes, updateTotal)
    }
}
