package com.cybetra.app

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.math.BigDecimal
import java.time.Duration

/**
 * The phone around the app for the surf and YouTube timers: a web browser, the overlay and accessibility grants,
 * the timer services run as Robolectric runs a service, the accessibility service fed the page in front, and the
 * stand-in's clock moved on by the seconds a page stays open.
 */
class SurfDevice(private val compose: ComposeTestRule, private val host: AppHost) {
    private val app get() = host.context as Application
    val browser = "org.example.browser"
    private val watcher by lazy { Robolectric.setupService(SurfAccessibilityService::class.java) }

    fun installBrowser() {
        val component = ComponentName(browser, "$browser.Main")
        val packages = shadowOf(host.context.packageManager)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
    }

    fun allowOverlay() = ShadowSettings.setCanDrawOverlays(true)

    fun enableAccessibility() {
        Settings.Secure.putString(
            host.context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(host.context, SurfAccessibilityService::class.java).flattenToString(),
        )
    }

    /** The user leaves the app for a moment (settings, YouTube) and comes back to it. */
    fun returnToApp() {
        host.scenario!!.moveToState(Lifecycle.State.STARTED)
        host.scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    /** A notification's tap on the running app: MainActivity.onNewIntent with the section extra. */
    fun openFromNotification(extra: String) {
        host.scenario!!.onActivity { activity ->
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }
                .invoke(activity, Intent(activity, MainActivity::class.java).putExtra(extra, true))
        }
    }

    /** The available balance the Earn parts show, in micros. */
    fun shownBalance(): Long {
        val texts = host.texts()
        val shown = texts[texts.indexOf(host.text(R.string.wallet_available)) + 1]
        return BigDecimal(shown.removePrefix("$")).movePointRight(6).toLong()
    }

    /** Runs the main looper on, a second at a time, until the condition holds. */
    fun runUntil(seconds: Int = 60, condition: () -> Boolean) {
        repeat(seconds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Not reached after $seconds s; on screen: ${host.texts()}")
    }

    /** The next service the app started of this class, started as Android would start it. */
    fun <T : Service> runStarted(type: Class<T>): T =
        Robolectric.buildService(type, startedService(type)).create().startCommand(0, 1).also { running += it }.get()

    private val running = mutableListOf<ServiceController<*>>()

    /** Ends the timer services still running (after a failed run). */
    fun close() {
        running.forEach { runCatching { it.destroy() } }
    }

    fun startedService(type: Class<*>): Intent {
        var found: Intent? = null
        runUntil { found = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == type.name }; found != null }
        return found!!
    }

    /** The next activity the app opened for this address (a browser page, YouTube). */
    fun openedPage(url: String): Intent {
        var found: Intent? = null
        runUntil { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.dataString == url }; found != null }
        return found!!
    }

    fun nextOpenedAction(): String? = shadowOf(app).nextStartedActivity?.action

    /** The app in front is [app], its address bar (if it has one) shows [address]; the accessibility service sees it. */
    fun showPage(app: String, address: String?) {
        val root = AccessibilityNodeInfo.obtain().apply {
            packageName = app
            if (address != null) {
                viewIdResourceName = "$app:id/url_bar"
                text = address
            }
        }
        shadowOf(watcher).setRootInActiveWindow(root)
        watcher.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).also { it.packageName = app })
    }

    /** The stand-in's clock moves on, as the seconds spent on a page pass for the server. */
    fun passServerTime(seconds: Long) = synchronized(host.api.st) { host.api.st.offset += seconds * 1_000 }

    /** A button in the timers' floating overlay, by its text. */
    fun overlayButton(text: String): View? = WindowManagerGlobal.getInstance().windowViews.firstNotNullOfOrNull { find(it, text) }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the first button with this text (the parts list one per task, newest first). */
    fun tapFirst(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    }

    /** The Earn section's category, as the user picks it from the list. */
    fun pickCategory(name: String) {
        host.tap(R.string.nav_earn, scroll = false)
        host.waitFor(name)
        host.clickable(name).performScrollTo().performClick()
    }
}
