/*
 * Handles install-status broadcasts from AppUpdateInstaller and the system's package-replaced
 * broadcast. A status needing user action opens the system confirmation screen. Success and
 * package-replaced both relaunch the app, sharing one stored timestamp, so a second relaunch
 * within 10 seconds is skipped. Any other status shows a toast.
 */
package com.cybetra.app

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class AppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AppUpdateInstaller.ACTION_INSTALL_STATUS -> handleInstallStatus(context, intent)
            Intent.ACTION_MY_PACKAGE_REPLACED -> relaunchUpdatedApp(context)
        }
    }

    private fun handleInstallStatus(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE and so takes the toast branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmationIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent
                } ?: return
                // A receiver context has no activity task, so NEW_TASK is required to start the
                // confirmation screen.
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(confirmationIntent) }
                    .onFailure { showInstallFailure(context) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                relaunchUpdatedApp(context)
            }
            else -> showInstallFailure(context)
        }
    }

    private fun relaunchUpdatedApp(context: Context) {
        // A persisted timestamp throttles repeated relaunch attempts.
        val preferences = context.getSharedPreferences(APP_UPDATE_PREFERENCES, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing key reads as 0, so the first relaunch proceeds; with a stored 1,000 ms and now
        // at 8,000 ms, 7,000 is below 10,000 and the call returns.
        if (now - preferences.getLong(KEY_LAST_RELAUNCH_AT, 0L) < RELAUNCH_THROTTLE_MS) {
            return
        }
        // With NEW_TASK, CLEAR_TASK starts the launcher activity in a fresh task; a package
        // without a launcher entry yields null and nothing is launched.
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                )
            }
            ?: return
        // Allow the background activity start both as creator and as sender on Android 14+.
        val launchActivityOptions = ActivityOptions.makeBasic()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            launchActivityOptions.setPendingIntentCreatorBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
            )
        }
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // relaunches.
        val launchPendingIntent = PendingIntent.getActivity(
            context,
            9_051,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            launchActivityOptions.toBundle(),
        )
        val senderActivityOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions.makeBasic().apply {
                setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                )
            }.toBundle()
        } else {
            null
        }
        runCatching {
            launchPendingIntent.send(
                context,
                0,
                null,
                null,
                null,
                null,
                senderActivityOptions,
            )
        }.onSuccess {
            // The timestamp is saved only after a successful send, so a failed send does not block
            // a retry within the window.
            preferences.edit().putLong(KEY_LAST_RELAUNCH_AT, now).apply()
        }
    }

    private companion object {
        const val APP_UPDATE_PREFERENCES = "app-update"
        const val KEY_LAST_RELAUNCH_AT = "last_relaunch_at"
        const val RELAUNCH_THROTTLE_MS = 10_000L
    }

    @Suppress("DEPRECATION")
    private fun showInstallFailure(context: Context) {
        // Reached for unknown statuses, a missing status extra, and a confirmation screen that
        // failed to start.
        Toast.makeText(context, R.string.update_install_error, Toast.LENGTH_LONG).show()
    }
}
