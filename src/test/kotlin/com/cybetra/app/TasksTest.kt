/*
 * Covers earning work after a remembered demo sign-in. It checks the category list, catalog search
 * with paging, text and control-word reports, a file attached and removed, a draft kept across a
 * relaunch, a report sent back for revision, and giving a task up. PickedFileProvider answers the
 * content resolver with the picked file's type, while the shadow resolver supplies its bytes.
 * Tests read and move server state directly through host.api.st.
 */
package com.cybetra.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The type of the file a picker hands back (its bytes are registered with the content resolver). */
class PickedFileProvider : ContentProvider() {
    /**
     * onCreate reports the provider ready; every other method but getType returns null or 0.
     */
    override fun onCreate() = true
    /**
     * Every uri is typed image/png, whatever its bytes.
     */
    override fun getType(uri: Uri) = "image/png"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** Earn categories, the task catalog and working a task, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var host: AppHost

    @Before
    fun start() {
        // Drafts are kept per attempt id, and each test's stand-in numbers its attempts alike.
        runBlocking(Dispatchers.IO) { TaskReportDraftDatabase.get(ApplicationProvider.getApplicationContext()).clearAllTables() }
        host = AppHost(compose).launch()
        host.signIn("demo", "demo-pass-2024", remember = true)
        host.enterMainShell()
    }

    @After
    fun stop() = host.close()

    /** Opens the Tasks section and starts the catalog task with this id. */
    private fun startTask(id: Long, title: String) {
        // In the Tasks section the work category "Tasks" is a button of its own.
        if (!host.has(host.text(R.string.task_catalog_search))) host.tap(R.string.nav_tasks, scroll = false)
        host.waitFor(host.text(R.string.task_catalog_search))
        host.type(R.string.task_catalog_search, "#$id")
        host.tap(R.string.task_catalog_search_button)
        // Exactly one Start button together with the title means the search has narrowed the list
        // to this task before Start is tapped.
        compose.waitUntil(20_000) { host.texts().count { it == host.text(R.string.task_start) } == 1 && host.has(title) }
        host.tap(R.string.task_start)
        // Waiting for the give-up button confirms the attempt view is open.
        host.waitFor(host.text(R.string.attempt_give_up))
    }

    @Test
    fun categoriesShowAndOneOpensItsCatalog() {
        host.tap(R.string.nav_earn, scroll = false)
        host.waitFor("Video surfing")
        assertTrue(host.has("YouTube actions"))
        assertTrue(host.has("Social networks"))
        host.clickable("Letters").performScrollTo().performClick()
        host.waitFor("Letter: the spring sale")
        assertTrue(host.has("Letter: new bakery hours"))
        // The Letters catalog must not list a task from another category.
        assertFalse(host.has("Follow the bakery page"))
    }

    @Test
    fun searchFilterAndNextPage() {
        host.tap(R.string.nav_tasks, scroll = false)
        // The load-more button appearing shows the first page has loaded.
        host.waitFor(host.text(R.string.task_catalog_load_more))
        host.type(R.string.task_catalog_search, "survey")
        host.tap(R.string.task_catalog_search_button)
        host.waitFor("Short survey #50")
        assertFalse(host.has("Follow the bakery page"))
        assertFalse(host.has("Short survey #51"))
        host.tap(R.string.task_catalog_load_more)
        host.waitFor("Short survey #56")
        assertTrue(host.has("Short survey #1"))
        // After load more, both #56 and #1 are shown and the button is gone, so that page was the
        // last.
        assertFalse(host.has(host.text(R.string.task_catalog_load_more)))
    }

    @Test
    fun textEvidenceGoesToReviewAndAControlWordPays() {
        startTask(102, "Follow the bakery page")
        host.type(R.string.task_evidence_label, "https://social.example/demo")
        host.tap(R.string.task_submit)
        host.waitFor(host.text(R.string.task_submitted))
        assertTrue(host.has(host.text(R.string.task_status_pending)))
        // The attempt is read from host.api.st to check that the server, not just the screen,
        // holds it under review.
        val history = host.api.st.attempts.single { it.task.id == 102L && it.user.username == "demo" }
        assertTrue(history.status == "under_review")
        host.tap(R.string.task_back_to_list)
        // A control word is checked at once: a wrong one may be tried again, the right one pays on the spot.
        startTask(103, "Find the control word")
        host.type(R.string.task_control_word_label, "apple")
        host.tap(R.string.task_submit)
        host.waitFor(host.text(R.string.task_control_word_incorrect))
        // The task is started again from the catalog for the second word.
        startTask(103, "Find the control word")
        host.type(R.string.task_control_word_label, "orange")
        host.tap(R.string.task_submit)
        host.waitFor(host.text(R.string.task_control_word_success, "$0.08"))
        // Once paid, the attempt view no longer offers to give up.
        assertFalse(host.has(host.text(R.string.attempt_give_up)))
    }

    @Test
    fun fileIsUploadedThenDeleted() {
        val picked = Uri.parse("content://com.cybetra.app.picked/shot.png")
        Robolectric.setupContentProvider(PickedFileProvider::class.java, "com.cybetra.app.picked")
        // The shadow resolver serves 3,000 generated bytes for the picked uri; the provider
        // registered above answers only its type.
        shadowOf(host.context.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(3000) { it.toByte() }))
        startTask(101, "Sign up at the garden shop")
        host.tap(R.string.file_attach)
        compose.waitForIdle()
        // Attaching starts ACTION_GET_CONTENT for a result; the test answers it with RESULT_OK and
        // the picked uri, as a picker would.
        host.scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val picker = shadow.nextStartedActivityForResult
            assertTrue(picker.intent.action == Intent.ACTION_GET_CONTENT)
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        host.waitFor(host.text(R.string.file_upload_success))
        assertTrue(host.has(host.text(R.string.file_attachment_number, 1)))
        host.tap(R.string.file_remove)
        host.waitFor(host.text(R.string.file_removed))
        // The numbered attachment disappearing shows the file was deleted, not just the message
        // shown.
        assertFalse(host.has(host.text(R.string.file_attachment_number, 1)))
    }

    @Test
    fun reportDraftIsBackAfterTheAppIsReopened() {
        startTask(104, "Install and open the weather app")
        host.type(R.string.task_evidence_label, "The first screen shows the forecast")
        compose.waitForIdle()
        // The pause gives the typed draft time to be saved before relaunch ends the activity; the
        // text is expected back afterwards.
        Thread.sleep(500)
        host.relaunch()
        host.waitFor(host.text(R.string.nav_tasks))
        host.tap(R.string.nav_tasks, scroll = false)
        // After the relaunch the started attempt is offered to continue, and opening it must show
        // the saved text.
        host.waitFor(host.text(R.string.attempt_continue))
        host.tap(R.string.attempt_continue)
        host.waitFor("The first screen shows the forecast")
    }

    @Test
    fun attemptSentBackForRevisionReopensWithItsNotice() {
        startTask(104, "Install and open the weather app")
        host.type(R.string.task_evidence_label, "It shows the weather")
        host.tap(R.string.task_submit)
        host.waitFor(host.text(R.string.task_submitted))
        host.tap(R.string.task_back_to_list)
        // The advertiser's review (after 45 minutes) sends the report back.
        host.api.st.offset += 46 * 60_000L
        // Leaving Tasks for Profile and coming back shows the section afresh, after the clock has
        // moved.
        host.tap(R.string.nav_profile, scroll = false)
        host.tap(R.string.nav_tasks, scroll = false)
        host.waitFor(host.text(R.string.attempt_continue))
        host.tap(R.string.attempt_continue)
        host.waitFor(host.text(R.string.task_revision_notice))
        assertTrue(host.has(host.text(R.string.task_revision_comment, "Please describe the first screen in more detail")))
        assertTrue(host.has(host.text(R.string.task_resubmit_evidence_label)))
    }

    @Test
    fun emptyReportShowsItsMessageAndTheTaskCanBeGivenUp() {
        startTask(102, "Follow the bakery page")
        host.tap(R.string.task_submit)
        // An empty submit is refused with this message, and the attempt stays open to give up.
        host.waitFor("Write a report or attach a file")
        host.tap(R.string.attempt_give_up)
        host.waitFor(host.text(R.string.attempt_cancel_description))
        // Two clickable nodes now carry the give-up text; the last one is clicked to confirm in
        // the dialog.
        compose.onAllNodes(hasText(host.text(R.string.attempt_give_up)) and hasClickAction()).onLast().performClick()
        host.waitFor(host.text(R.string.attempt_cancelled))
        assertFalse(host.has(host.text(R.string.attempt_give_up)))
    }
}
