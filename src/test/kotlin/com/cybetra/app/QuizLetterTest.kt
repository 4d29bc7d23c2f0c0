/*
 * Works through quiz and letter tasks from the catalog after start signs in as demo, checking
 * results on screen and on the attempts in host.api.st. startTask finds a task by searching "#id"
 * and starts it, and pick clicks answer options in order, letting Compose settle after each one.
 * Only the captcha test creates a SurfDevice, and stop uses that to choose between destroying the
 * services and stopping the server directly, or closing the host.
 */
package com.cybetra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Quiz and letter tasks from the catalog, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuizLetterTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost(compose).launch()
        host.signIn("demo", "demo-pass-2024")
        host.enterMainShell()
    }

    /**
     * This is set only by the captcha test; stop reads it to choose its teardown.
     */
    private var device: SurfDevice? = null

    // After a timer service has run, ActivityScenario.close never sees the activity destroyed (see SurfTest).
    @After
    fun stop() {
        device?.run {
            close()
            host.api.stop()
            System.clearProperty("api.base.url")
        } ?: host.close()
    }

    /**
     * beforeStart runs after the search has listed the task and before Start is tapped, so a test
     * can change server data between the catalog view and the attempt.
     */
    private fun startTask(id: Long, title: String, beforeStart: () -> Unit = {}) {
        // In the Tasks section the work category "Tasks" is a button of its own.
        if (!host.has(host.text(R.string.task_catalog_search))) host.tap(R.string.nav_tasks, scroll = false)
        host.waitFor(host.text(R.string.task_catalog_search))
        host.type(R.string.task_catalog_search, "#$id")
        host.tap(R.string.task_catalog_search_button)
        // Exactly one Start button together with the title means the search has narrowed the list
        // to this task.
        compose.waitUntil(20_000) { host.texts().count { it == host.text(R.string.task_start) } == 1 && host.has(title) }
        beforeStart()
        host.tap(R.string.task_start)
        host.waitFor(host.text(R.string.attempt_give_up))
    }

    /**
     * waitForIdle after each click lets one choice take effect before the next is made.
     */
    private fun pick(vararg choices: String) = choices.forEach {
        host.clickable(it).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun quizWithAWrongThenARightAnswer() {
        startTask(701, "Test: composting basics")
        pick("Nitrogen", "Every day", "Dry leaves")
        host.tap(R.string.quiz_submit)
        host.waitFor(host.text(R.string.quiz_retry_result, 0, 2))
        // The saved answers are on the stand-in's attempt.
        assertTrue(host.api.st.attempts.single { it.task.id == 701L }.quizAnswers!!.length() == 3)
        pick("Carbon", "Every week", "Dry leaves", "Grass clippings", "Vegetable peels")
        host.tap(R.string.quiz_submit)
        host.waitFor(host.text(R.string.quiz_paid_success, "$0.10"))
        assertFalse(host.has(host.text(R.string.quiz_submit)))
    }

    @Test
    fun letterAnsweredWrongThenRight() {
        // The letter is edited after the catalog showed it: the started letter shows the text its attempt carries.
        startTask(602, "Letter: new bakery hours") {
            // The task's question is changed under the lock on host.api.st, the same one
            // SurfDevice.passServerTime takes.
            synchronized(host.api.st) { host.api.st.tasks.single { it.id == 602L }.inter!!.put("question", "On which day is the bakery shut?") }
        }
        host.waitFor("On which day is the bakery shut?")
        pick("Sunday")
        host.tap(R.string.letter_check_answer)
        host.waitFor(host.text(R.string.letter_wrong_retry))
        pick("Monday")
        host.tap(R.string.letter_check_answer)
        host.waitFor(host.text(R.string.autosurf_reward, "$0.02"))
        assertFalse(host.has(host.text(R.string.letter_check_answer)))
    }

    @Test
    fun letterCaptchaLeadsToTheSiteVisitWhichCompletesIt() {
        // The device is kept in the field so that stop destroys the timer services this test
        // starts.
        val device = SurfDevice(compose, host).also { device = it }
        device.installBrowser()
        device.allowOverlay()
        device.enableAccessibility()
        startTask(601, "Letter: the spring sale")
        pick("25%")
        host.tap(R.string.letter_check_answer)
        host.waitFor("= ?", substring = true)
        // This parses the captcha text. For example, "3 + 4 = ?" loses "= ?", splits on "+" into
        // "3 " and " 4 ", and sums to 7 after trimming, which is typed as the answer.
        val sum = host.texts().first { it.endsWith("= ?") }.removeSuffix("= ?").split("+").sumOf { it.trim().toInt() }
        host.type(R.string.letter_captcha_label, sum.toString())
        host.tap(R.string.letter_captcha_confirm)
        host.waitFor(host.text(R.string.letter_site_visit_hint))
        // An accepted captcha leaves the attempt in its site_visit phase on the server.
        assertTrue(host.api.st.attempts.single { it.task.id == 601L }.phase == "site_visit")
        // The visit runs in the surf timer: the site stays open for its 20 seconds, then the letter is approved.
        device.tapFirst(host.text(R.string.surf_visit_host, "shop.example"))
        device.openedPage("https://shop.example/sale")
        // runStarted picks the SurfTimerService intent the app started and runs the service as
        // Android would.
        device.runStarted(SurfTimerService::class.java)
        device.showPage(device.browser, "shop.example/sale")
        // Twenty-five server seconds cover the site's 20 seconds with room to spare.
        device.passServerTime(25)
        device.runUntil { host.has(host.text(R.string.surf_completed)) }
        // The attempt's status is checked on the server, not only on screen.
        assertTrue(host.api.st.attempts.single { it.task.id == 601L }.status == "approved")
    }
}
