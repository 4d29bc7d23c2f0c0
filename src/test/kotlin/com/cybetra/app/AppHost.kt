package com.cybetra.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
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

    fun waitFor(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Every text on screen, in semantics order. */
    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node: SemanticsNode ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }.filter { it.isNotBlank() }
}
