package com.cybetra.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    /** Presses the language button and returns the recreated activity, checked to run in that language. */
    private fun switchTo(labelId: Int, code: String): MainActivity {
        val before = host.activity()
        host.tap(labelId)
        compose.waitUntil(20_000) { host.activity() !== before }
        val recreated = host.activity()
        assertEquals(code, recreated.resources.configuration.locales[0].language)
        assertEquals(code, host.context.getSharedPreferences("sar-cent-24", Context.MODE_PRIVATE).getString("app_language", null))
        return recreated
    }

    @Test
    fun signInScreenSwitchesToUkrainianAndAsksTheServerInIt() {
        host.waitFor(host.text(R.string.login_description))
        val activity = switchTo(R.string.language_uk, "uk")
        host.waitFor(activity.getString(R.string.login_description))
        host.clickable(activity.getString(R.string.register_switch)).performScrollTo().performClick()
        // The register captcha comes from the stand-in in the locale the app sends.
        host.waitFor("Натисніть монети", substring = true)
    }

    @Test
    fun profileLanguageSwitchKeepsTheSession() {
        host.signIn("demo", "demo-pass-2024")
        host.enterMainShell()
        host.tap(R.string.nav_profile, scroll = false)
        host.waitFor("demo@example.com")
        val activity = switchTo(R.string.language_ru, "ru")
        host.waitFor(activity.getString(R.string.nav_earn))
    }
}
