/*
 * Robolectric tests that drive the team-challenge screens through AppHost, from sign-in to teams,
 * invites, proofs, appeals, timed sessions and quizzes. Each test launches the app and reaches a
 * challenge page through signInAndOpenChallenge. The private tap, type and check helpers then find
 * a node by its visible text or toggle role, wait up to 20 s for it, scroll to it and act on it.
 * Most assertions wait for a text to appear. A few read host.api.st under a lock on that same
 * object. PickedFiles, at the end, serves the file URI that the appeal test hands back from the
 * picker.
 */
package com.cybetra.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Team challenges from the Contests section: teams, invites, proofs, appeals with a file, timed sessions, tests. */
@RunWith(RobolectricTestRunner::class)
class TeamChallengesTest {
    /**
     * An empty compose rule launches no activity itself: each test starts the app with
     * host.launch(), and the rule only gives access to the semantics tree and the main clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)

    /**
     * Runs after every test, whether it passed or failed, so the app launched in one test is
     * closed before the next one starts.
     */
    @After
    fun stop() = host.close()

    /**
     * Order matters: the nav item is tapped without scrolling, the list entry is tapped only once
     * its title has appeared, and the method returns only once the rules text shows that the
     * challenge page is open.
     */
    private fun signInAndOpenChallenge(login: String, password: String, title: String) {
        host.signIn(login, password)
        host.enterMainShell()
        host.tap(R.string.nav_contests, scroll = false)
        tap(R.string.challenges_team)
        host.waitFor(title)
        tap(title)
        host.waitFor(host.text(R.string.challenges_rules))
    }

    // Waits for the button (or field) to show and take input, as a user would, then uses it.
    private fun tap(text: String) {
        // Because isEnabled() is part of the matcher, a disabled button is waited on rather than
        // clicked; if it stays disabled for 20 s, waitUntil throws a timeout.
        val button = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(20_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so two enabled clickable nodes with the same text fail
        // here; callers use indexed onAllNodes where labels repeat.
        compose.onNode(button).performScrollTo().performClick()
    }

    /**
     * The resource is resolved to its text first, and hasText matches that text exactly, not as a
     * substring.
     */
    private fun tap(id: Int) = tap(host.text(id))

    /**
     * Finds an editable field by its label text, using the same 20 s wait as tap, then replaces
     * the field's content.
     */
    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        compose.waitUntil(20_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performScrollTo().apply {
            // Clearing first means a value from an earlier type() call is replaced rather than
            // appended, as when the second proof link is typed into the same field.
            performTextClearance()
            performTextInput(value)
        }
    }

    // The screen's checkboxes in order: the rules first, then "invitation only" where the challenge allows it.
    private fun check(index: Int) {
        // The wait needs more than index toggleable nodes, e.g. check(1) waits until at least two
        // exist.
        compose.waitUntil(20_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size > index }
        compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()
    }

    @Test
    fun closedTeamIsJoinedBySecondAccountThroughAnInvite() {
        host.launch()
        signInAndOpenChallenge("demo", "demo-pass-2024", "Share the spring promo")
        // Ticks the rules box and then "invitation only", so the team created below is closed.
        check(0)
        check(1)
        type("Назва команди", "Garden Crew")
        tap(R.string.challenges_start)
        host.waitFor("✓ Garden Crew")
        tap("✓ Garden Crew")
        // An invitation can be revoked while it is pending.
        type("Нікнейм", "secure")
        tap("Invite")
        host.waitFor("secure · відкликати")
        tap("secure · відкликати")
        // Passes only once the revoked invite's row has disappeared.
        compose.waitUntil(20_000) { !host.has("secure · відкликати") }
        type("Нікнейм", "mira")
        tap("Invite")
        host.waitFor("mira · відкликати")

        // Signs out from the profile tab so that the second account signs in on the same app
        // instance.
        host.tap(R.string.nav_profile, scroll = false)
        host.tap(R.string.logout_button)
        signInAndOpenChallenge("mira", "mira-pass-2024", "Share the spring promo")
        // A closed team offers no Join in the list; its page offers the invitation.
        tap("Garden Crew")
        // The team page is taken as open once the row for demo is shown.
        host.waitFor("demo · 0")
        check(0)
        tap(R.string.challenges_join)
        host.waitFor("mira · 0")
    }

    @Test
    fun proofIsSentAndARejectedOneIsAppealedWithAFile() {
        host.launch()
        signInAndOpenChallenge("demo", "demo-pass-2024", "Share the spring promo")
        check(0)
        tap(R.string.challenges_join)
        // Leaving is possible before anything is approved; then the team is joined again.
        tap(R.string.challenges_abandon)
        host.waitFor(host.text(R.string.challenges_join))
        tap(R.string.challenges_join)
        type("Посилання на доказ", "https://promo.example/posts/7")
        tap(R.string.challenges_submit)
        host.waitFor("approved · https://promo.example/posts/7")
        type("Посилання на доказ", "https://elsewhere.example/p/1")
        tap(R.string.challenges_submit)
        host.waitFor("rejected · https://elsewhere.example/p/1 — The link does not lead to promo.example")

        type("Причина апеляції", "The post shows the promo page in full.")
        tap("Оскаржити")
        host.waitFor("Додати файл")
        // The picked file: a small PNG, as the document picker would hand it back.
        val screenshot = Uri.parse("content://${PickedFiles.AUTHORITY}/proof.png")
        // Registers PickedFiles under the URI's authority, so the resolver reports image/png as
        // the picked file's type.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // Robolectric's shadow resolver serves these bytes when the app opens the URI.
        shadowOf(host.activity().contentResolver)
            .registerInputStream(screenshot, ByteArrayInputStream(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)))
        tap("Додати файл")
        val activity = shadowOf(host.activity())
        // Takes the intent the app started for a result, checks that it is a content picker, and
        // answers it with the screenshot URI as a picker would.
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(screenshot))
        // singleOrNull is null when there are zero appeals or more than one, so this waits for
        // exactly one appeal with one file; on timeout the screen's texts are attached to the
        // error.
        runCatching { compose.waitUntil(20_000) { synchronized(host.api.st) { host.api.st.appeals.singleOrNull()?.files == 1 } } }
            .onFailure { throw AssertionError(host.texts().toString(), it) }
        // Another rejected proof gets an appeal of its own.
        type("Посилання на доказ", "https://elsewhere.example/p/2")
        tap(R.string.challenges_submit)
        host.waitFor("rejected · https://elsewhere.example/p/2 — The link does not lead to promo.example")
        // Two appeal-reason fields are now shown, so type() would fail on a non-unique match;
        // index 1 picks the second field.
        compose.onAllNodes(hasSetTextAction() and hasText("Причина апеляції"))[1].performScrollTo()
            .performTextInput("This post shows the promo page too.")
        tap("Оскаржити")
        // Passes only once the second rejected proof has its own appeal, giving two in all.
        compose.waitUntil(20_000) { synchronized(host.api.st) { host.api.st.appeals.size == 2 } }
    }

    @Test
    fun timedSessionCountsActiveTimeAndTestAnswersPass() {
        host.launch()
        signInAndOpenChallenge("demo", "demo-pass-2024", "Browse the travel blog")
        check(0)
        type("Назва команди", "Blog Crew")
        tap(R.string.challenges_start)
        tap("Почати")
        host.waitFor("Активний час: 0 / 30 с")
        // Each heartbeat comes 5 s apart; the server counts at most 10 s between two of them.
        for (seconds in listOf(10, 20, 30)) {
            synchronized(host.api.st) { host.api.st.offset += 10_000 }
            compose.mainClock.advanceTimeBy(5_000)
            host.waitFor("Активний час: $seconds / 30 с")
        }
        tap("Завершити")
        host.waitFor("approved · https://travel.example/")

        tap(R.string.challenges_back)
        // onAllNodes fetches again on each index access, so the same matcher serves both quiz
        // screens.
        val radios = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
        // Answers picked in one test and left unsent do not carry over to another test.
        tap("Kitchen herb quiz")
        check(0)
        type("Назва команди", "Herb Crew")
        tap(R.string.challenges_start)
        host.waitFor("Which herb goes into pesto?")
        // These picks are left unsent; the screen is then left via Back.
        listOf(0, 3, 6).forEach { radios[it].performScrollTo().performClick() }
        tap(R.string.challenges_back)
        tap("Garden quiz cup")
        check(0)
        type("Назва команди", "Quiz Crew")
        tap(R.string.challenges_start)
        host.waitFor("Which plant likes shade?")
        // Send starts disabled, which shows that the herb quiz picks did not carry over.
        compose.onNode(hasText("Надіслати відповіді") and hasClickAction()).performScrollTo().assertIsNotEnabled()
        // Three choices per question: Hosta, Autumn, Loosen soil.
        listOf(0, 4, 7).forEach { radios[it].performScrollTo().performClick() }
        tap("Надіслати відповіді")
        host.waitFor("approved · test")
    }

    @Test
    fun teamNameUnderThreeCharactersKeepsCreateDisabled() {
        host.launch()
        signInAndOpenChallenge("demo", "demo-pass-2024", "Share the spring promo")
        check(0)
        // The matcher leaves out isEnabled(), so it also finds the button while it is disabled.
        val create = hasText(host.text(R.string.challenges_start)) and hasClickAction()
        compose.onNode(create).performScrollTo().assertIsNotEnabled()
        // " ab " is four characters but two once trimmed, and Create stays disabled for it.
        type("Назва команди", " ab ")
        compose.onNode(create).assertIsNotEnabled()
        type("Назва команди", "abc")
        compose.onNode(create).assertIsEnabled()
    }
}

/** The type of the files the test "picks" (content://AUTHORITY/...): PNG. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI is reported as image/png, whatever it names.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * Queries, inserts, updates and deletes all do nothing; the picked bytes come from the shadow
     * resolver's registered stream.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Must equal the authority in the test's content URI and the one passed to
         * setupContentProvider.
         */
        const val AUTHORITY = "com.cybetra.app.test.files"
    }
}
