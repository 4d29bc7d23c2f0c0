package com.cybetra.app

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.security.MessageDigest

/** The forced update's "Download update": download with its SHA-256 check, the install grant, PackageInstaller, the result. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateInstallTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)
    private val updateFile get() = File(host.context.cacheDir, "app-update/update.apk")

    @After
    fun stop() = host.close()

    /** The SHA-256 the server publishes for its update, as the version check reads it. */
    private fun publishedSha256(): String {
        val reply = URL("${host.api.baseUrl}app/version?version_code=${BuildConfig.VERSION_CODE}").readText()
        return JSONObject(reply).getJSONObject("data").getString("download_sha256")
    }

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun downloadedUpdateIsCheckedThenInstalledThroughPackageInstallerAndRelaunches() {
        host.api.forceUpdate = true
        host.launch()
        host.waitFor(host.text(R.string.update_title))
        host.tap(R.string.update_download, scroll = false)

        // The host gives no unknown-sources grant: once the file is in, the app opens that settings page.
        val activity = shadowOf(host.activity())
        compose.waitUntil(20_000) { host.has(host.text(R.string.update_download)) && activity.peekNextStartedActivityForResult() != null }
        val settings = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${host.context.packageName}", settings.dataString)
        host.waitFor(host.text(R.string.update_progress_verify))
        assertEquals(publishedSha256(), sha256(updateFile))
        // Robolectric keeps sessions per PackageManager object: the one of the activity's context, which the app uses.
        val installer = host.activity().packageManager.packageInstaller
        assertTrue(installer.allSessions.isEmpty())

        // The user allows installs from the app and comes back: the checked file goes into an install session.
        shadowOf(host.context.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(settings, Activity.RESULT_OK, null)
        host.waitFor(host.text(R.string.update_progress_install_ready))
        assertTrue(host.has(host.text(R.string.update_progress_install, 100)))
        val session = installer.allSessions.single()
        assertEquals(host.context.packageName, session.appPackageName)

        // Robolectric's installer answers the commit through the app's status PendingIntent with no status, which
        // AppUpdateReceiver counts as a failure.
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == host.text(R.string.update_install_error)
        }

        // The installer's success report, through the same PendingIntent, relaunches the app.
        val status = PendingIntent.getBroadcast(
            host.context, session.sessionId,
            Intent(host.context, AppUpdateReceiver::class.java).setAction(AppUpdateInstaller.ACTION_INSTALL_STATUS),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        assertNotNull(status)
        val started = shadowOf(host.context as Application)
        while (started.nextStartedActivity != null) Unit
        status!!.send(host.context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        val relaunch = started.nextStartedActivity
        assertEquals(ComponentName(host.context, MainActivity::class.java), relaunch.component)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun failedDownloadShowsTheErrorAndOffersRetry() {
        host.api.forceUpdate = true
        host.launch()
        host.waitFor(host.text(R.string.update_title))
        // The server is gone by the time the user asks for the file.
        host.api.stop()
        host.tap(R.string.update_download, scroll = false)
        host.waitFor(host.text(R.string.update_install_error))
        host.clickable(host.text(R.string.update_retry)).assertIsEnabled()
        assertFalse(updateFile.exists())
        assertTrue(host.activity().packageManager.packageInstaller.allSessions.isEmpty())
    }
}
