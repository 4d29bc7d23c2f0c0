/*
 * Signs in as demo, opens the Referrals section and checks the texts shown. They include the
 * referral code and link, one direct referral, a label for each of levels 1 to 5, and the contest
 * with demo as its organizer.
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

/** The demo account's referral code and link, its five referral levels and its referral contest. */
@RunWith(RobolectricTestRunner::class)
class ReferralsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose).launch()
        host.signIn("demo", "demo-pass-2024")
        host.enterMainShell()
    }

    @After
    fun stop() = host.close()

    @Test
    fun codeLinkLevelsAndContestsAreShown() {
        host.tap(R.string.nav_referrals, scroll = false)
        // Waiting for the code lets the section load before the plain has checks that follow.
        host.waitFor("DEMO2024")
        assertTrue(host.has("https://app.example/r/DEMO2024"))
        // anna on level 1, boris (her referral, unverified) on level 2.
        assertTrue(host.has(host.text(R.string.referrals_mobile_direct, 1)))
        (1..5).forEach { assertTrue(host.has(host.text(R.string.referrals_mobile_level, it))) }
        host.waitFor("Bring friends to work")
        assertTrue(host.has(host.text(R.string.contest_role_organizer)))
        assertTrue(host.has(host.text(R.string.contest_standing_line, 1, "anna", 1)))
        assertTrue(host.has("$7.00"))
    }
}
