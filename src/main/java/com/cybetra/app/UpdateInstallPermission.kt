/*
 * Opens the installer for a downloaded update file, and if that call throws, it flags an install
 * error and resets the update phase and the confirmation state.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.installUpdateAfterPermission(
    openUpdateInstaller: suspend (File) -> Unit,
    downloadedFile: File,
    updateInstallError: MutableState<Boolean>,
    updatePhase: MutableState<AppUpdatePhase?>,
    updateAwaitingConfirm: MutableState<Boolean>
) {
    runCatching { openUpdateInstaller(downloadedFile) }.onFailure {
        updateInstallError.value = true
        updatePhase.value = null
        updateAwaitingConfirm.value = false
    }
}
