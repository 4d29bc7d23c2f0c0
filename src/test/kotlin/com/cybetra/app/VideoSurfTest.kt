package com.cybetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Video surfing: VideoSurfScreen from its Earn choice; the open session is cancelled when the user leaves it. */
@RunWith(RobolectricTestRunner::class)
class VideoSurfTest {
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

    @After
    fun stop() = host.close()

    private fun videoSessions() = synchronized(host.api.st) { host.api.st.videoSessions.map { it.status } }

    @Test
    fun leavingTheVideoCancelsItsSession() {
        device.pickCategory("Video surfing")
        // The screen's own (first-commit) label.
        host.waitFor("Запустити відеосерфінг")
        host.clickable("Запустити відеосерфінг").performClick()
        // The app holds the session once its watch time shows.
        device.runUntil { videoSessions() == listOf("active") && host.has("Час: ", substring = true) }
        host.tap(R.string.nav_home, scroll = false)
        device.runUntil { videoSessions() == listOf("cancelled") }
        assertEquals(listOf("cancelled"), videoSessions())
    }
}
