/*
 * Robolectric test that the version check at start, with a forced update, shows the update dialog
 * and its download button instead of the sign-in screen.
 */
package com.cybetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start's version check: a forced update stops the app at the update dialog. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)

    @After
    fun stop() = host.close()

    @Test
    fun forcedUpdateShowsTheUpdateDialogInsteadOfSignIn() {
        // Set before launch, so the first version check already sees the forced update.
        host.api.forceUpdate = true
        host.launch()
        host.waitFor(host.text(R.string.update_title))
        assertTrue(host.has(host.text(R.string.update_description)))
        assertTrue(host.has("V0.4.8"))
        host.clickable(host.text(R.string.update_download)).assertExists()
        assertFalse(host.has(host.text(R.string.login_description)))
    }
}
