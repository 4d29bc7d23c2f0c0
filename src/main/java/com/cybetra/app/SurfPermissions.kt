/*
 * Picks a browser app to open task URLs in, checks and requests the overlay and accessibility
 * grants that surfing needs, and starts or stops the timer services. startManual resolves a target
 * through externalBrowserIntent, writes the expected host and browser package into the preferences
 * file named by YoutubePlaybackTimer.ACCESS_PREFS, starts SurfTimerService as a foreground service
 * with the attempt's details, and only then launches the browser. If that launch fails, stop and a
 * cleared preferences file undo the earlier steps before the error is rethrown. ready and
 * openNextSettings treat the overlay grant first, then accessibility.
 */
package com.cybetra.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat

object SurfPermissions {
    /**
     * Takes the system default handler for this exact URL. If there is none, or it is the chooser,
     * it falls back to the first non-resolver package among the matching activities. It returns
     * null when nothing fits or when the pick is this app, and otherwise pins the intent to the
     * chosen package with setPackage.
     */
    fun externalBrowserIntent(context: Context, url: String): Pair<Intent, String>? {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching turns a failed query into an empty candidate list; the resolveActivity call
        // below is not wrapped.
        val candidates = runCatching {
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .mapNotNull { it.activityInfo?.packageName }
                .distinct()
        }.getOrDefault(emptyList())
        val resolvedPackage = context.packageManager
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
            ?.takeUnless(::isResolverPackage)
        // Never hand the URL back to this app itself.
        val targetPackage = (resolvedPackage ?: candidates.firstOrNull { !isResolverPackage(it) })
            ?.takeIf { it != context.packageName }
            ?: return null
        intent.setPackage(targetPackage)
        return intent to targetPackage
    }

    /**
     * Unlike externalBrowserIntent, the package is chosen from a generic https query rather than
     * from this URL. A link that another app also claims therefore still goes to a browser, or to
     * null if none is found.
     */
    fun webBrowserIntent(context: Context, url: String): Pair<Intent, String>? {
        val targetPackage = webBrowserPackage(context) ?: return null
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setPackage(targetPackage)
        return intent to targetPackage
    }

    private fun webBrowserPackage(context: Context): String? {
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val visibleCandidates = runCatching {
            context.packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY)
                .mapNotNull { it.activityInfo?.packageName }
        }.getOrDefault(emptyList())
        // The default handler is tried first, then each default-only match in order, and the first
        // that passes isWebBrowser wins. For example, if YouTube is the default, it is skipped and
        // the next candidate is checked.
        val resolvedPackage = context.packageManager
            .resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
        (listOfNotNull(resolvedPackage) + visibleCandidates).firstNotNullOfOrNull { packageName ->
            packageName.takeIf { candidate -> isWebBrowser(context, candidate) }
        }?.let { return it }

        // Fall back to well-known browsers among all handlers, then to any browser-like handler.
        val allPackages = runCatching {
            // MATCH_ALL also returns handlers that the MATCH_DEFAULT_ONLY query above leaves out.
            context.packageManager.queryIntentActivities(
                viewIntent,
                PackageManager.MATCH_ALL,
            ).mapNotNull { it.activityInfo?.packageName }.distinct()
        }.getOrDefault(emptyList())
        // List order is the preference order. The first of these found among allPackages is
        // returned without an isWebBrowser check.
        listOf(
            "com.android.chrome",
            "com.sec.android.app.sbrowser",
            "org.mozilla.firefox",
            "com.microsoft.emmx",
            "com.opera.browser",
            "com.brave.browser",
        ).firstOrNull { it in allPackages }?.let { return it }

        // This is the last resort and yields null when no handler passes isWebBrowser.
        return allPackages.firstOrNull { isWebBrowser(context, it) }
    }

    /**
     * Rejects this app, resolver packages, the YouTube package, any package starting with its name
     * plus a dot, and YouTube Music; every other package counts as a browser.
     */
    private fun isWebBrowser(context: Context, packageName: String): Boolean {
        if (packageName == context.packageName || isResolverPackage(packageName)) return false
        return packageName != "com.google.android.youtube" &&
            !packageName.startsWith("com.google.android.youtube.") &&
            packageName != "com.google.android.apps.youtube.music"
    }

    /**
     * "android" is the package that owns the system chooser. The other test is a case-insensitive
     * substring match.
     */
    private fun isResolverPackage(packageName: String): Boolean {
        return packageName == "android" ||
            packageName.contains("intentresolver", ignoreCase = true)
    }

    fun accessibilityEnabled(context: Context): Boolean {
        // A null setting, meaning no services are enabled, becomes "", so split yields one empty
        // entry and the result is false.
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty()
        val expected = ComponentName(context, SurfAccessibilityService::class.java).flattenToString()
        // The setting is a colon-separated list of flattened component names, and the comparison
        // ignores case.
        return enabled.split(':').any { it.equals(expected, ignoreCase = true) }
    }

    fun overlayEnabled(context: Context): Boolean = Settings.canDrawOverlays(context)
    /**
     * Both grants are required.
     */
    fun ready(context: Context): Boolean = overlayEnabled(context) && accessibilityEnabled(context)

    /**
     * The package: URI opens the overlay page for this app only.
     */
    fun overlaySettingsIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        )
    }

    fun accessibilitySettingsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    }

    /**
     * Overlay is requested until granted, and only then does this send the user to the
     * accessibility list. NEW_TASK allows a call from a non-activity context.
     */
    fun openNextSettings(context: Context) {
        val intent = if (!overlayEnabled(context)) {
            overlaySettingsIntent(context)
        } else {
            accessibilitySettingsIntent(context)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun startManual(context: Context, task: EarningTask, attempt: TaskAttempt) {
        // A task without interaction has no URL to open.
        val interaction = task.interaction ?: throw IllegalArgumentException("Missing surfing URL")
        val (intent, browserPackage) = externalBrowserIntent(context, interaction.url)
            ?: throw IllegalStateException(context.getString(R.string.surf_browser_missing))
        // commit writes synchronously, so this state is stored before the service and browser are
        // started below. The host is marked verified, browser_active is reset and event_at is
        // zeroed.
        context.getSharedPreferences(YoutubePlaybackTimer.ACCESS_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(YoutubePlaybackTimer.PREF_YOUTUBE_MODE, false)
            .putBoolean("youtube_action_page", false)
            .putString("browser_package", browserPackage)
            .putString("expected_host", interaction.host)
            .putBoolean("browser_active", false)
            .putBoolean("host_matches", true)
            .putBoolean("host_verified", true)
            .putBoolean("page_ready", false)
            .putLong("host_verified_at", System.currentTimeMillis())
            .putLong("event_at", 0L)
            .commit()
        val service = Intent(context, SurfTimerService::class.java)
            .putExtra("attempt_id", attempt.id)
            .putExtra("task_id", task.id)
            .putExtra("url", interaction.url)
            .putExtra("host", interaction.host)
            .putExtra("required_seconds", interaction.minimumActiveSeconds)
            .putExtra("reward_cents", attempt.rewardCents)
            .putExtra("category_code", interaction.kind)
        // The service is started before the browser, so a failed launch has to undo it.
        ContextCompat.startForegroundService(context, service)
        // On failure, stop halts both timer services, clear wipes the whole preferences file and
        // not just these keys, and the original error then propagates.
        runCatching { context.startActivity(intent) }
            .onFailure { error ->
                stop(context)
                context.getSharedPreferences(YoutubePlaybackTimer.ACCESS_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                throw error
            }
    }

    /**
     * Auto mode passes only the auto_surf flag, with no URL or attempt details.
     */
    fun startAuto(context: Context) {
        val service = Intent(context, SurfTimerService::class.java)
            .putExtra("auto_surf", true)
        ContextCompat.startForegroundService(context, service)
    }

    fun stop(context: Context) {
        // SurfTimerService is sent an ACTION_STOP command so it handles its own shutdown, while
        // the YouTube service is stopped directly.
        context.startService(Intent(context, SurfTimerService::class.java).setAction(SurfTimerService.ACTION_STOP))
        // A cancelled YouTube task ends its timer too (CancelActiveAttempt cancelled the attempt).
        context.stopService(Intent(context, YoutubeSurfTimerService::class.java))
    }
}
