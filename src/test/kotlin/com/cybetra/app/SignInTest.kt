/*
 * Drives the sign-in screen against host.api through four paths. They are registering with a
 * captcha, a wrong password followed by a captcha-guarded login, a login whose balances load
 * fails, and a two-factor login. Each test ends by reaching the main shell through enterMainShell,
 * with host.solveCaptcha and host.api.totpCode supplying the answers the server checks.
 */
package com.cybetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Registering and logging in from the sign-in screen, against the stand-in's captcha and two-factor checks. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose).launch()
    }

    @After
    fun stop() = host.close()

    @Test
    fun registerWithCaptchaOpensTheNewAccount() {
        host.waitFor(host.text(R.string.login_description))
        host.tap(R.string.register_switch)
        host.waitFor(host.text(R.string.register_title))
        host.type(R.string.username_field, "newbie")
        host.type(R.string.email_field, "newbie@example.com")
        host.type(R.string.password_field, "newbie-pass-2024")
        host.type(R.string.password_repeat_field, "newbie-pass-2024")
        host.solveCaptcha()
        host.tap(R.string.register_button)
        host.enterMainShell()
        host.tap(R.string.nav_profile, scroll = false)
        host.waitFor("newbie@example.com")
        assertTrue(host.has("newbie"))
    }

    @Test
    fun wrongPasswordShowsItsMessageThenTheCaptchaLoginSucceeds() {
        host.signIn("demo", "not-the-password")
        host.waitFor(host.text(R.string.invalid_credentials))
        host.type(R.string.password_field, "demo-pass-2024")
        host.tap(R.string.login_button)
        // After the failed attempt, logging in with the right password is answered with a captcha
        // prompt rather than the shell.
        host.waitFor(host.text(R.string.captcha_prompt))
        host.solveCaptcha()
        host.tap(R.string.login_button)
        host.enterMainShell()
    }

    @Test
    fun aStartupLoadFailingAfterLoginLeavesTheShellWorking() {
        // The wallet/balances call fails during the loads that follow login; the shell must still
        // open and Tasks must load once the call works again.
        host.api.unavailable = setOf("wallet/balances")
        host.signIn("demo", "demo-pass-2024")
        host.enterMainShell()
        host.api.unavailable = emptySet()
        host.tap(R.string.nav_tasks, scroll = false)
        host.waitFor(host.text(R.string.task_catalog_search))
    }

    @Test
    fun twoFactorCodeCompletesTheLogin() {
        host.signIn("secure", "secure-pass-2024")
        host.waitFor(host.text(R.string.totp_prompt))
        // The code comes from host.api for the "secure" account, so it matches what the server
        // checks.
        host.type(R.string.totp_code_field, host.api.totpCode("secure"))
        host.tap(R.string.login_button)
        host.enterMainShell()
    }
}
