package com.cybetra.app

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Home section: account summary, online users, daily career bonus, daily streak, notifications. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose).launch()
    }

    @After
    fun stop() = host.close()

    private fun enter(login: String, password: String) {
        host.signIn(login, password)
        host.enterMainShell()
    }

    /** The Home flows resume on the main looper, which the wait runs. */
    private fun until(what: String, condition: () -> Boolean) = try {
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what; on screen: ${host.texts()}; toast: ${ShadowToast.getTextOfLatestToast()}", e)
    }

    private fun showing(text: String) = until("\"$text\" not on screen") { host.has(text) }

    private fun toast(text: String) = until("no toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun summaryShowsTheAccountAfterSignIn() {
        enter("demo", "demo-pass-2024")
        showing(host.text(R.string.earned_today, "$0.00"))
        // The starting data's ledger, a task approved two days ago (one point) and a contest prize.
        showing("$3.70")
        listOf(
            host.text(R.string.career_level, "Novice"), "23", host.text(R.string.next_level, "Bronze"), "2",
            host.text(R.string.daily_withdrawal_limit, "$5.00"), host.text(R.string.contest_vip_active),
            "$5.00", "$0.30", "$1.2275",
        ).forEach { assertTrue(it, host.has(it)) }
    }

    @Test
    fun onlineUsersAreCounted() {
        enter("demo", "demo-pass-2024")
        showing(host.text(R.string.online_users, 1))
    }

    @Test
    fun careerBonusIsPaidOnceADay() {
        enter("demo", "demo-pass-2024")
        showing("$3.70")
        host.tap(R.string.daily_career_bonus_claim)
        toast(host.text(R.string.daily_career_bonus_success, "3", "0.02"))
        // Three points take the account to the next level; the cash lands on the available balance.
        showing("$3.72")
        showing(host.text(R.string.career_level, "Bronze"))

        host.tap(R.string.daily_career_bonus_claim)
        toast(host.text(R.string.daily_career_bonus_received))
        assertTrue(host.has("$3.72"))
    }

    @Test
    fun streakRewardIsClaimedAfterTodaysTask() {
        // anna has an approved task today, which unlocks the first day of the streak.
        enter("anna", "anna-pass-2024")
        showing(host.text(R.string.streak_days, 0))
        host.tap(R.string.streak_claim)
        toast(host.text(R.string.streak_success, "$0.01"))
        showing(host.text(R.string.streak_claimed))
        showing(host.text(R.string.streak_days, 1))
    }

    @Test
    fun notificationsAreListedAndMarkedRead() {
        enter("demo", "demo-pass-2024")
        val button = hasContentDescription(host.text(R.string.notifications_title)) and hasClickAction()
        val unread = { count: String -> compose.onAllNodes(button and hasText(count)).fetchSemanticsNodes().isNotEmpty() }
        // Unread: "New letters" and the prize of the contest that ended before the start.
        until("no unread count 2") { unread("2") }
        compose.onNode(button).performClick()
        showing("New letters")
        showing("Welcome")
        // Opening the list reloads it; "mark all read" waits for that load.
        val markRead = hasText(host.text(R.string.notifications_mark_read)) and isEnabled()
        until("mark all read not enabled") { compose.onAllNodes(markRead).fetchSemanticsNodes().isNotEmpty() }
        host.tap(R.string.notifications_mark_read)
        until("still unread") { !unread("2") && !host.has(host.text(R.string.notifications_mark_read)) }
    }
}
