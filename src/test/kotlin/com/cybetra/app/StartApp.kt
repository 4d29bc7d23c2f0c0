package com.cybetra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: runs the app the way its users start it, MainActivity in its host (Robolectric)
 * against the API stand-in, then prints what the first screen shows and writes a screenshot.
 * Not part of a normal `mvn test` (surefire excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val host = AppHost(compose).launch()
        try {
            host.waitFor(host.text(R.string.login_button))
            compose.waitForIdle()
            val png = File("target/start-screen.png").absoluteFile
            host.scenario!!.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $png")
            println("On screen:")
            host.texts().forEach { println("  $it") }
        } finally {
            host.close()
        }
    }
}
