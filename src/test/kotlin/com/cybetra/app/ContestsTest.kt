package com.cybetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Contests section: the contest list, a contest's detail and its standings paged by "Load more". */
@RunWith(RobolectricTestRunner::class)
class ContestsTest {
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
    fun contestStandingsLoadASecondPage() {
        host.tap(R.string.nav_contests, scroll = false)
        host.waitFor("🏆 Spring earnings race")
        host.clickable("Details").performScrollTo().performClick()
        // The first page holds 20 places; "Load more" appends the next ones.
        host.waitFor("#20 player_18")
        assertFalse(host.has("#21 player_19"))
        host.clickable("Load more").performScrollTo().performClick()
        host.waitFor("#21 player_19")
        host.waitFor("#1 nova_rider")
    }
}
