/*
 * Signs in as demo and checks the full-screen ad that follows it. The test looks at the ad's
 * label, title and countdown, and at its image as drawn pixels. It checks that the Open button
 * fires an ACTION_VIEW intent to the ad's site and that continuing is offered once the countdown
 * ends. The test moves Compose's main clock by hand so the countdown steps exactly, and pixelsOf
 * needs the native graphics mode set on the class.
 */
package com.cybetra.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** The ad from the app's own server that covers the app after signing in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchAdTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose).launch()
    }

    @After
    fun stop() = host.close()

    /** Pixels on screen within a few steps of this colour. */
    private fun pixelsOf(rgb: Int): Int {
        var count = 0
        // onActivity runs the block on the main thread before returning, so count is filled in by
        // the time it is returned.
        host.scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // A pixel counts only when its red, green and blue bytes (shifts 16, 8, 0) each lie
            // within 4 of rgb's; alpha is ignored. Example: 0xfa7515 against 0xf97316 differs by
            // 1, 2 and 1, so it counts.
            count = pixels.count { p -> intArrayOf(16, 8, 0).all { abs((p shr it and 0xff) - (rgb shr it and 0xff)) <= 4 } }
        }
        return count
    }

    @Test
    fun launchAdShowsItsImageAndCountdownOpensItsSiteAndCountsAsShown() {
        host.signIn("demo", "demo-pass-2024")
        host.waitFor(host.text(R.string.app_ad_label))
        host.waitFor("Spring sale")
        host.waitFor(host.text(R.string.app_ad_wait_seconds, 8))
        // The continue button must be absent while the countdown still runs.
        assertFalse(host.has(host.text(R.string.app_ad_continue)))
        // Its picture, /assets/images/spring-sale.png, is an orange checker.
        compose.waitUntil(10_000) { pixelsOf(0xf97316) > 2_000 }
        compose.mainClock.advanceTimeBy(1_000)
        host.waitFor(host.text(R.string.app_ad_wait_seconds, 7))

        // The ad's button opens its site.
        val started = shadowOf(host.context as Application)
        // This drains the activities started earlier, so the read below gets the one the Open
        // button starts.
        while (started.nextStartedActivity != null) Unit
        host.clickable("Open").performScrollTo().performClick()
        val visit = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, visit.action)
        assertEquals("https://shop.example/sale", visit.dataString)

        // Seven more seconds, eight in all, end the countdown so continue can be clicked.
        compose.mainClock.advanceTimeBy(7_000)
        host.clickable(host.text(R.string.app_ad_continue)).performScrollTo().performClick()
        host.waitFor(host.text(R.string.nav_earn))
        assertFalse(host.has(host.text(R.string.app_ad_impression_failed)))

        // The server holds the impression: within its frequency cap the next sign-in gets the next ad.
        host.tap(R.string.nav_profile, scroll = false)
        host.waitFor("demo@example.com")
        host.tap(R.string.logout_button)
        host.signIn("demo", "demo-pass-2024")
        // A different ad on the next sign-in shows that the server counted the first one as shown.
        host.waitFor("Bakery mornings")
        assertFalse(host.has("Spring sale"))
    }
}
