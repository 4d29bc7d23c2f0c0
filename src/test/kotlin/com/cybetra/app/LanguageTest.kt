package com.cybetra.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The language buttons: the choice is stored where attachBaseContext reads it and the activity is recreated in it. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose).launch()
    }

    @After
    fun stop() = host.close()

    /**
     * Presses the language button and returns the recreated activity, checked to run in that language; the host's
     * texts (host.text, signIn, tap) then resolve in that language too.
     */
    private fun switchTo(labelId: Int, code: String): MainActivity {
        val before = host.activity()
        host.tap(labelId)
        compose.waitUntil(20_000) { host.activity() !== before }
        val recreated = host.activity()
        assertEquals(code, recreated.resources.configuration.locales[0].language)
        assertEquals(code, host.context.getSharedPreferences("sar-cent-24", Context.MODE_PRIVATE).getString("app_language", null))
        RuntimeEnvironment.setQualifiers("+$code")
        return recreated
    }

    @Test
    fun signInScreenSwitchesToUkrainianAndAsksTheServerInIt() {
        host.waitFor(host.text(R.string.login_description))
        switchTo(R.string.language_uk, "uk")
        host.waitFor("Увійдіть до свого облікового запису, щоб продовжити.")
        host.tap(R.string.register_switch)
        // The register captcha comes from the stand-in in the locale the app sends.
        host.waitFor("Натисніть монети", substring = true)
        host.tap(R.string.login_switch)
        host.signIn("demo", "demo-pass-2024")
        host.enterMainShell()
        host.waitFor("Заробіток")
    }

    @Test
    fun profileLanguageSwitchKeepsTheSession() {
        host.signIn("demo", "demo-pass-2024")
        host.enterMainShell()
        host.tap(R.string.nav_profile, scroll = false)
        host.waitFor("demo@example.com")
        switchTo(R.string.language_ru, "ru")
        host.waitFor("Заработок")
        host.tap(R.string.nav_profile, scroll = false)
        host.tap(R.string.logout_button)
        host.waitFor("Войдите в свой аккаунт, чтобы продолжить.")
    }
}
