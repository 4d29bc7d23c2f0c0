package com.cybetra.app

import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Manual surfing and autosurf: SurfTimerService with its overlay, SurfAccessibilityService, the results back in the app. */
@RunWith(RobolectricTestRunner::class)
class SurfTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost
    private lateinit var device: SurfDevice

    @Before
    fun start() {
        host = AppHost(compose).launch()
        device = SurfDevice(compose, host)
        device.installBrowser()
        host.signIn("demo", "demo-pass-2024")
        host.enterMainShell()
    }

    // Once a timer service has run, ActivityScenario.close never sees the activity destroyed under Robolectric;
    // the services end here, the stand-in stops, and the next test's sandbox starts the app anew.
    @After
    fun stop() {
        device.close()
        host.api.stop()
        System.clearProperty("api.base.url")
    }

    @Test
    fun manualSurfAsksForThePermissionsThenCountsThePageTimeAndPaysTheReward() {
        device.pickCategory("Surfing")
        // Without the grants the steps open the overlay settings, then the accessibility settings.
        host.waitFor(host.text(R.string.surf_permission_missing))
        host.tap(R.string.surf_permissions_setup)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, device.nextOpenedAction())
        device.allowOverlay()
        host.tap(R.string.surf_permissions_setup)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, device.nextOpenedAction())
        device.enableAccessibility()
        device.returnToApp()
        compose.waitUntil(10_000) { !host.has(host.text(R.string.surf_permission_missing)) }

        host.waitFor("Visit the garden shop")
        host.waitFor(host.text(R.string.surf_open_in_browser))
        val balance = device.shownBalance()
        device.tapFirst(host.text(R.string.surf_open_in_browser))
        assertEquals(device.browser, device.openedPage("https://shop.example/spring").`package`)
        device.runStarted(SurfTimerService::class.java)
        // The browser shows the task's site for its 20 seconds.
        device.showPage(device.browser, "shop.example/spring")
        device.passServerTime(25)
        device.runUntil { host.has(host.text(R.string.surf_completed)) && host.has(formatUsdMicros(balance + 20_000)) }
        // The site is spent for today.
        compose.waitUntil(10_000) { !host.has("Visit the garden shop") }
    }

    @Test
    fun autosurfTakesTheQueueThenPollsAndFinishesOnStop() {
        device.allowOverlay()
        device.enableAccessibility()
        device.openFromNotification("open_auto_surf_section")
        host.waitFor(host.text(R.string.autosurf_available_count, 2))
        val balance = device.shownBalance()
        host.tap(R.string.autosurf_start)
        val timer = device.runStarted(SurfTimerService::class.java)
        listOf("https://bakery.example/" to "bakery.example", "https://books.example/new" to "books.example").forEach { (url, address) ->
            device.openedPage(url)
            device.showPage(device.browser, address)
            device.passServerTime(20)
        }
        device.runUntil { host.has(formatUsdMicros(balance + 20_000)) }
        // The queue is empty: the service counts down to its next check.
        device.runUntil { (1..29).any { host.has(host.text(R.string.autosurf_next_check_in, it)) } }

        host.tap(R.string.autosurf_stop)
        timer.onStartCommand(device.startedService(SurfTimerService::class.java), 0, 2)
        device.runUntil { host.has(host.text(R.string.autosurf_finished)) }
        host.waitFor(host.text(R.string.autosurf_start))
        host.waitFor(host.text(R.string.autosurf_available_count, 0))
    }
}
