package com.cybetra.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The demo account's task history with an appeal, and its wallet: ledger, referral and advertising transfers. */
@RunWith(RobolectricTestRunner::class)
class HistoryWalletTest {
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

    // The wallet's two amount fields share their label: 0 is the referral transfer's, 1 the advertising one's.
    private fun typeAmount(index: Int, value: String) {
        // Both fields carry the same label, so onNode would match two nodes and fail; the index
        // picks one by semantics order.
        compose.onAllNodes(hasSetTextAction() and hasText(host.text(R.string.referral_transfer_amount)))[index].performScrollTo().apply {
            performTextClearance()
            performTextInput(value)
        }
    }

    // A balance in micros, read from the amount the wallet card shows after its label.
    private fun balance(labelId: Int): Long {
        val texts = host.texts()
        // Takes the text that follows the label in semantics order, e.g. "$5.00" → "5.00" →
        // 5000000 micros; if the label is absent, indexOf gives -1 and the first text on screen is
        // read.
        return texts[texts.indexOf(host.text(labelId)) + 1].removePrefix("$").toBigDecimal().movePointRight(6).toLong()
    }

    @Test
    fun rejectedAttemptShowsItsReviewAndItsAppealIsSent() {
        host.tap(R.string.nav_history, scroll = false)
        host.waitFor("Share the book club post")
        assertTrue(host.has(host.text(R.string.task_revision_comment, "The shared post is not public")))
        assertTrue(host.has(host.text(R.string.task_status_rejected)))
        assertTrue(host.has(host.text(R.string.task_reward, "$0.15")))
        // A five-letter reason is under the server's ten-character minimum; the error is matched
        // as a substring of the server's message.
        host.tap(R.string.task_appeal_button)
        // A refused appeal shows the server's reason and keeps the form.
        host.type(R.string.task_appeal_reason_label, "Public")
        host.tap(R.string.task_appeal_submit)
        host.waitFor("at least 10 characters", substring = true)
        host.type(R.string.task_appeal_reason_label, "The post is public, see my profile")
        host.tap(R.string.task_appeal_submit)
        host.waitFor(host.text(R.string.task_appeal_submitted))
        host.waitFor(host.text(R.string.task_appeal_pending))
        // An attempt is appealed once.
        assertFalse(host.has(host.text(R.string.task_appeal_button)))
    }

    @Test
    fun ledgerOpensOnDemand() {
        host.tap(R.string.nav_wallet, scroll = false)
        // The balance on screen shows that the wallet has loaded; ledger entries appear only after
        // the subtitle is tapped.
        host.waitFor("$5.00")
        assertFalse(host.has(host.text(R.string.history_type_referral_bonus)))
        host.tap(R.string.history_screen_subtitle)
        host.waitFor(host.text(R.string.history_type_referral_bonus))
        assertTrue(host.has("$1.20"))
        assertTrue(host.has(host.text(R.string.history_type_reward)))
    }

    @Test
    fun referralTransferMovesMoneyAndAnAmountOverTheBalanceIsRefused() {
        host.tap(R.string.nav_wallet, scroll = false)
        host.waitFor(host.text(R.string.wallet_available))
        val available = balance(R.string.wallet_available)
        val referral = balance(R.string.referral_wallet_title)
        typeAmount(0, "1")
        host.tap(R.string.referral_transfer_submit)
        host.waitFor(host.text(R.string.referral_transfer_success))
        // Typing 1 moves 1_000_000 micros; waiting for the new available amount ensures the
        // transfer is shown before the referral balance is read.
        host.waitFor(formatUsdMicros(available + 1_000_000))
        assertEquals(referral - 1_000_000, balance(R.string.referral_wallet_title))
        // 100 is meant to exceed the referral balance; both balances must stay where the first
        // transfer left them.
        typeAmount(0, "100")
        host.tap(R.string.referral_transfer_submit)
        host.waitFor(host.text(R.string.referral_transfer_failed))
        assertEquals(referral - 1_000_000, balance(R.string.referral_wallet_title))
        assertEquals(available + 1_000_000, balance(R.string.wallet_available))
    }

    @Test
    fun advertisingTransferMovesTheAvailableBalance() {
        host.tap(R.string.nav_wallet, scroll = false)
        host.waitFor(host.text(R.string.wallet_available))
        val available = balance(R.string.wallet_available)
        val advertising = balance(R.string.wallet_advertising)
        // 0.5 is 500_000 micros, entered in the second field and sent by the top-up button.
        typeAmount(1, "0.5")
        host.tap(R.string.wallet_topup_open)
        // The advertising transfer reports success with the referral transfer's success string.
        host.waitFor(host.text(R.string.referral_transfer_success))
        host.waitFor(formatUsdMicros(advertising + 500_000))
        assertEquals(available - 500_000, balance(R.string.wallet_available))
    }
}
