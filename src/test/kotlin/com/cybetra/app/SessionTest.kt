/*
 * Signs in with remember = true before each test, then uses host.relaunch to start the app again
 * and sees which screen comes up. Without logging out, the main shell must return straight away.
 * After logging out, sign-in must return, with the login name still filled in.
 */
package com.cybetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in session across app starts: kept on the next start, ended by logging out. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose).launch()
        host.signIn("demo", "demo-pass-2024", remember = true)
        host.enterMainShell()
    }

    @After
    fun stop() = host.close()

    @Test
    fun savedSessionIsRestoredOnTheNextStart() {
        host.relaunch()
        host.waitFor(host.text(R.string.nav_earn))
        // The sign-in text must be gone too, not merely covered by the shell.
        assertFalse(host.has(host.text(R.string.login_description)))
    }

    @Test
    fun logoutReturnsToSignInAndTheNextStartStaysSignedOut() {
        host.tap(R.string.nav_profile, scroll = false)
        host.waitFor("demo@example.com")
        host.tap(R.string.logout_button)
        host.waitFor(host.text(R.string.login_description))
        // Relaunching after logout checks that the saved session was cleared, not just the screen
        // changed.
        host.relaunch()
        host.waitFor(host.text(R.string.login_description))
        assertFalse(host.has(host.text(R.string.nav_earn)))
        // "Remember me" keeps the login for the next sign-in.
        assertTrue(host.has("demo"))
    }
}
