/*
 * Installs an app update: it reuses a previously downloaded APK if that file still exists and is
 * non-empty, and otherwise downloads one through authApi while checking it against the expected
 * SHA-256. Download progress is written into Compose state on the main dispatcher. Once an APK is
 * available, the installer opens if the package manager allows package installs; if not, the
 * system's unknown-sources settings screen opens for this package. The MutableState parameters are
 * shared with the caller's UI, and every failure sets the error flag and clears the phase. Because
 * the APK is kept in pendingUpdateApkFile, a later call takes the reuse branch instead of
 * downloading again.
 */
package com.cybetra.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installAppUpdateFlow(
    context: Context,
    openUpdateInstaller: suspend (File) -> Unit,
    updateInstallPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    availableUpdate: AppVersionInfo,
    authApi: AuthApi,
    updateInstallError: MutableState<Boolean>,
    updateAwaitingInstallResult: MutableState<Boolean>,
    pendingUpdateApkFile: MutableState<File?>,
    updateDownloadPhase: MutableState<AppUpdatePhase?>,
    updateInstallInProgress: MutableState<Boolean>,
    updateDownloadBytes: MutableState<Long>,
    updateDownloadTotal: MutableState<Long>
) {
    // Both flags are reset first so that an error or pending-install status from an earlier
    // attempt does not carry into this one.
    updateInstallError.value = false
    updateAwaitingInstallResult.value = false
    // Reuse an APK downloaded earlier if it is still present on disk
    val prefetched = pendingUpdateApkFile.value?.takeIf { it.isFile && it.length() > 0L }
    if (prefetched != null) {
        // Without install permission the APK stays pending and only the settings screen is opened.
        if (context.packageManager.canRequestPackageInstalls()) {
            try {
                openUpdateInstaller(prefetched)
            } catch (_: Exception) {
                updateInstallError.value = true
                updateDownloadPhase.value = null
                updateAwaitingInstallResult.value = false
            }
        } else {
            updateInstallPermissionLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
            )
        }
    } else {
        // This is cleared in the finally block below, whether the download and install succeed or
        // fail.
        updateInstallInProgress.value = true
        updateDownloadPhase.value = AppUpdatePhase.DOWNLOAD
        updateDownloadBytes.value = 0L
        updateDownloadTotal.value = 0L
        try {
            // If either value is blank, error() throws straight into the catch below, so the UI
            // shows an install error rather than a download.
            if (availableUpdate.downloadUrl.isBlank() || availableUpdate.downloadSha256.isBlank()) {
                error("Update file information is unavailable")
            }
            val apk = authApi.downloadLatestApk(
                cacheDirectory = context.cacheDir,
                expectedSha256 = availableUpdate.downloadSha256
            ) { downloadPhase, bytesRead, totalBytes ->
                withContext(Dispatchers.Main) {
                    updateDownloadPhase.value = downloadPhase
                    updateDownloadBytes.value = bytesRead
                    updateDownloadTotal.value = totalBytes
                }
            }
            // The file is stored before the permission check, so after the user grants permission
            // a new call reuses it without downloading again.
            pendingUpdateApkFile.value = apk
            if (context.packageManager.canRequestPackageInstalls()) {
                // If the download returned null, !! throws and the catch below reports it as an
                // install error.
                openUpdateInstaller(apk!!)
            } else {
                updateInstallPermissionLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            }
        } catch (_: Exception) {
            updateInstallError.value = true
            updateDownloadPhase.value = null
            updateAwaitingInstallResult.value = false
        } finally {
            // The progress flag is always cleared, even when the catch above has handled an error.
            updateInstallInProgress.value = false
        }
    }
}
