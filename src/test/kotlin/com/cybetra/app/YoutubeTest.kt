package com.cybetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** YouTube: a video watched in YoutubeSurfTimerService and answered; the channel binding; an action checked on return. */
@RunWith(RobolectricTestRunner::class)
class YoutubeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost
    private lateinit var device: SurfDevice

    @Before
    fun start() {
        host = AppHost(compose).launch()
        device = SurfDevice(compose, host)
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
    fun videoOpenedFromItsNotificationIsWatchedAnsweredAndPaid() {
        device.allowOverlay()
        device.enableAccessibility()
        device.openFromNotification("open_youtube_section")
        host.waitFor("Watch: spring garden tips")
        val balance = device.shownBalance()
        device.tapFirst(host.text(R.string.youtube_start))
        device.runStarted(YoutubeSurfTimerService::class.java)
        device.openedPage("https://www.youtube.com/watch?v=gArDeN00001")
        // The YouTube app plays the video for its 30 seconds; then the overlay asks the question.
        device.showPage("com.google.android.youtube", null)
        device.passServerTime(35)
        device.runUntil { device.overlayButton("Tulips") != null }
        device.overlayButton("Tulips")!!.performClick()
        device.runUntil { host.has(host.text(R.string.youtube_completed)) && host.has(formatUsdMicros(balance + 40_000)) }
    }

    @Test
    fun channelIsSavedOnlyWhenValidAndAnActionIsCheckedOnReturn() {
        device.pickCategory("YouTube actions")
        host.waitFor(host.text(R.string.youtube_account_required))
        host.type(R.string.youtube_account_label, "my channel")
        host.tap(R.string.youtube_account_save)
        host.waitFor("Enter your channel link, e.g. https://www.youtube.com/@name")
        host.type(R.string.youtube_account_label, "https://www.youtube.com/@demo.garden")
        host.tap(R.string.youtube_account_save)
        host.waitFor(host.text(R.string.youtube_account_saved))

        host.waitFor("Subscribe to the garden channel")
        val balance = device.shownBalance()
        host.tap(R.string.youtube_action_open)
        device.openedPage("https://www.youtube.com/@greenleafgarden")
        device.returnToApp()
        host.waitFor(host.text(R.string.youtube_subscribe_paid, formatUsdMicros(60_000)))
        host.waitFor(formatUsdMicros(balance + 60_000))
        compose.waitUntil(10_000) { !host.has("Subscribe to the garden channel") }
    }
}
