package com.cybetra.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import standin.ApiStandIn

/** The host's part: the stand-in on 127.0.0.1, api.base.url pointed at it, and MainActivity launched. */
class AppHost(private val compose: ComposeTestRule) {
    val api: ApiStandIn = ApiStandIn().start()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    init {
        System.setProperty("api.base.url", api.baseUrl)
    }

    fun launch(): AppHost {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    fun close() {
        scenario?.close()
        api.stop()
        System.clearProperty("api.base.url")
    }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Closes the activity (the app's prefs stay) and starts it again, as a user reopening the app. */
    fun relaunch(): AppHost {
        scenario?.close()
        return launch()
    }

    fun activity(): MainActivity {
        var current: MainActivity? = null
        scenario!!.onActivity { current = it }
        return current!!
    }

    fun has(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** A button, checkbox row or navigation item showing this text. */
    fun clickable(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    /** Taps what shows this text; scroll = false for what sits outside a scrolling column (navigation bar). */
    fun tap(id: Int, scroll: Boolean = true) {
        clickable(text(id)).also { if (scroll) it.performScrollTo() }.performClick()
    }

    /** Types into the text field labelled with this string, replacing what it held. */
    fun type(labelId: Int, value: String) {
        compose.onNode(hasSetTextAction() and hasText(text(labelId))).performScrollTo().apply {
            performTextClearance()
            performTextInput(value)
        }
    }

    fun signIn(login: String, password: String, remember: Boolean = false) {
        waitFor(text(R.string.login_description))
        type(R.string.login_field, login)
        type(R.string.password_field, password)
        if (remember) tap(R.string.login_remember)
        tap(R.string.login_button)
    }

    /**
     * Solves the coin captcha on screen as its user does: the instruction names a rim colour, and the coins of that
     * rim are tapped from the smallest value to the largest. Each coin's description is "rim symbol value".
     */
    fun solveCaptcha() {
        val coinMatcher = hasClickAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription)
        compose.waitUntil(20_000) { compose.onAllNodes(coinMatcher).fetchSemanticsNodes().size >= 7 }
        val coins = compose.onAllNodes(coinMatcher).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.ContentDescription].first() }
        val rims = coins.map { it.substringBefore(' ') }.distinct()
        val instruction = texts().first { t -> t !in rims && rims.count { Regex("\\b$it\\b").containsMatchIn(t) } == 1 }
        val rim = rims.single { Regex("\\b$it\\b").containsMatchIn(instruction) }
        val picks = coins.filter { it.substringBefore(' ') == rim }.sortedBy { it.substringAfterLast(' ').toInt() }
        picks.forEach { label ->
            compose.onNode(hasContentDescription(label, substring = true) and hasClickAction()).performScrollTo().performClick()
        }
        compose.waitForIdle()
    }

    /**
     * After signing in: the shell shows as soon as the tokens are in, and the launch ad the app then asks for covers
     * it; waits a moment for that ad, waits out its countdown and closes it, then waits for the main shell.
     */
    fun enterMainShell() {
        val ad = text(R.string.app_ad_label)
        val shell = text(R.string.nav_earn)
        compose.waitUntil(20_000) { has(ad) || has(shell) }
        runCatching { compose.waitUntil(5_000) { has(ad) } }
        if (has(ad)) {
            val next = text(R.string.app_ad_continue)
            compose.waitUntil(20_000) {
                compose.mainClock.advanceTimeBy(1_000)
                compose.onAllNodes(hasText(next) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
            }
            clickable(next).performScrollTo().performClick()
        }
        waitFor(shell)
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) {
        try {
            compose.waitUntil(timeoutMillis) { has(text, substring) }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not on screen after $timeoutMillis ms; on screen: ${texts()}", e)
        }
    }

    /** Every text on screen, in semantics order. */
    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node: SemanticsNode ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }.filter { it.isNotBlank() }
}
