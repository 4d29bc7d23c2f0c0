/*
 * Bytes are copied on the IO dispatcher in 64 KiB chunks, with progress reported after each chunk.
 * A broadcast PendingIntent carrying the session id is then committed so the outcome arrives under
 * ACTION_INSTALL_STATUS. Any error after the session exists abandons it before rethrowing.
 */
package com.cybetra.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Streams a downloaded APK into a PackageInstaller session and commits it; the result is
// delivered asynchronously to AppUpdateReceiver.
internal object AppUpdateInstaller {
    /**
     * AppUpdateReceiver.onReceive routes broadcasts with this action to its install-status
     * handler, so both sides must use this constant.
     */
    const val ACTION_INSTALL_STATUS =
        "com.cybetra.app.action.UPDATE_INSTALL_STATUS"

    suspend fun install(
        context: Context,
        apkFile: File,
        onProgress: suspend (writtenBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ) = withContext(Dispatchers.IO) {
        // A missing or zero-length file throws IllegalArgumentException before any session is
        // created, so nothing needs abandoning.
        require(apkFile.isFile && apkFile.length() > 0L) { "Update APK is missing or empty" }
        val installer = context.packageManager.packageInstaller
        // The session is restricted to this app's own package name.
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
            },
        )
        try {
            installer.openSession(sessionId).use { session ->
                val totalBytes = apkFile.length()
                // Progress starts at zero and grows per chunk; a 150,000-byte APK reports 0,
                // 65,536, 131,072 and then 150,000.
                onProgress(0L, totalBytes)
                apkFile.inputStream().use { input ->
                    session.openWrite("sar-cent-24-update.apk", 0L, totalBytes).use { output ->
                        val buffer = ByteArray(65536)
                        var writtenBytes = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            writtenBytes += read
                            onProgress(writtenBytes, totalBytes)
                        }
                        session.fsync(output)
                    }
                }
                val statusIntent = Intent(context, AppUpdateReceiver::class.java)
                    .setAction(ACTION_INSTALL_STATUS)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                // Using sessionId as request code keeps each session's PendingIntent distinct, and
                // FLAG_MUTABLE lets the installer fill in status extras.
                val statusPendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_MUTABLE,
                )
                // commit() hands the session over to the installer.
                session.commit(statusPendingIntent.intentSender)
            }
        } catch (error: Throwable) {
            // A failure while abandoning is swallowed so the original error is the one rethrown.
            runCatching { installer.abandonSession(sessionId) }
            throw error
        }
    }
}
