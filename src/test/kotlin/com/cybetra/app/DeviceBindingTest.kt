package com.cybetra.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging in where the server binds accounts and app installations to each other. */
@RunWith(RobolectricTestRunner::class)
class DeviceBindingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)

    @After
    fun stop() = host.close()

    @Test
    fun accountBoundToAnotherDeviceShowsTheBindingMessage() {
        host.launch()
        host.signIn("bound", "bound-pass-2024")
        // The refusal keeps the user on the login form and is not reported as a network error.
        host.waitFor(host.text(R.string.device_account_bound_other_device))
        assertFalse(host.has(host.text(R.string.network_error)))
        assertTrue(host.has(host.text(R.string.login_description)))
    }

    @Test
    fun installationBoundToAnotherAccountRefusesOthersAndLetsItsAccountIn() {
        // This installation is the one the account "bound" is bound to.
        host.context.getSharedPreferences("sar-cent-24", Context.MODE_PRIVATE).edit()
            .putString("installation_id", "installation-of-another-phone").commit()
        host.launch()
        host.signIn("demo", "demo-pass-2024")
        host.waitFor(host.text(R.string.device_installation_bound_other_account))
        // The same form takes a second sign-in; signIn first waits for the login description
        // again.
        host.signIn("bound", "bound-pass-2024")
        host.enterMainShell()
    }
}
