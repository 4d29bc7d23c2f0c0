/*
 * Hosts the Compose UI and publishes the mouse pointer's window position as Compose state, taken
 * from hover and mouse-scroll events. Raw screen coordinates are made window-relative by
 * subtracting the decor view's on-screen origin. Before any resources load, the context's locale
 * is set from a stored language or a detected one. Intents arriving at a running activity are
 * turned into package-scoped broadcasts, and debug builds log pointer, touch and focus events.
 */
package com.cybetra.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so composables that read it recompose on each change; null after a hover exit
     * or loss of window focus.
     */
    internal var mousePositionInWindow: Offset? by mutableStateOf(null)
        private set
    /**
     * Set true by any hover event or mouse scroll, and never set back to false in this class.
     */
    internal var mouseHasNativeCoordinates: Boolean by mutableStateOf(false)
        private set

    /**
     * Reused for every event, so getLocationOnScreen does not allocate.
     */
    private val decorScreenOrigin = IntArray(2)
    private var lastMouseMoveLogAt = 0L

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_HOVER_MOVE -> {
                // Example: rawX 500 with a decor origin x of 100 gives a window x of 400.
                window.decorView.getLocationOnScreen(decorScreenOrigin)
                mousePositionInWindow = Offset(
                    x = event.rawX - decorScreenOrigin[0],
                    y = event.rawY - decorScreenOrigin[1]
                )
                mouseHasNativeCoordinates = true
            }
            // Scrolls from non-mouse sources change no state here.
            MotionEvent.ACTION_SCROLL -> {
                // Only mouse scrolls carry a usable pointer position
                if ((event.source and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                    window.decorView.getLocationOnScreen(decorScreenOrigin)
                    mousePositionInWindow = Offset(
                        x = event.rawX - decorScreenOrigin[0],
                        y = event.rawY - decorScreenOrigin[1]
                    )
                    mouseHasNativeCoordinates = true
                }
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                mousePositionInWindow = null
                // The position is cleared, but the flag stays true so the pointer still counts as
                // a native mouse.
                mouseHasNativeCoordinates = true
            }
        }
        if (BuildConfig.DEBUG && event.actionMasked in setOf(
                MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_MOVE,
                MotionEvent.ACTION_HOVER_EXIT,
                MotionEvent.ACTION_SCROLL
            )
        ) {
            val now = SystemClock.uptimeMillis()
            // Only hover moves are throttled, to at most one log per 250 ms: with moves at 1000,
            // 1100 and 1260 ms, only 1000 and 1260 are logged. Enter, exit and scroll always log.
            if (event.actionMasked != MotionEvent.ACTION_HOVER_MOVE || now - lastMouseMoveLogAt >= 250L) {
                lastMouseMoveLogAt = now
                Log.d(
                    "SAR_HOVER",
                    "native action=${MotionEvent.actionToString(event.actionMasked)} source=${event.source} x=${mousePositionInWindow?.x} y=${mousePositionInWindow?.y}"
                )
            }
        }
        // The event is always passed on, so Compose still receives it after the state update.
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (BuildConfig.DEBUG && event.actionMasked == MotionEvent.ACTION_DOWN) {
            Log.d("SAR_HOVER", "touch DOWN source=${event.source} tool=${event.getToolType(0)}")
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Clears the position so no stale hover remains while unfocused; mouseHasNativeCoordinates
        // is left as is.
        if (!hasFocus) {
            mousePositionInWindow = null
        }
        if (BuildConfig.DEBUG) {
            Log.d("SAR_HOVER", "window focus=$hasFocus")
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // A stored value counts only if it is one of the three listed tags; anything else falls
        // back to detection.
        val storedLanguage = newBase
            .getSharedPreferences("sar-cent-24", Context.MODE_PRIVATE)
            .getString("app_language", null)
            ?.takeIf { it in setOf("uk", "ru", "en") }
        val language = storedLanguage ?: detectSupportedLanguage(newBase.resources.configuration)
        val config = Configuration(newBase.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(language))
        }
        // The locale must be applied before super.attachBaseContext, so resources resolve in the
        // chosen language.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        if (BuildConfig.DEBUG) {
            Log.d("SAR_HOVER", "app started version=${BuildConfig.VERSION_NAME}")
        }
        setContent {
            SarApp()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets later getIntent calls see the new intent rather than the launch intent.
        setIntent(intent)
        if (intent.getBooleanExtra("open_youtube_section", false)) {
            // setPackage keeps the broadcast inside this app. Removing the extra stops the same
            // intent from triggering it again, and both sections can be signalled by one intent.
            sendBroadcast(Intent("com.cybetra.app.youtube.OPEN_SECTION").setPackage(packageName))
            intent.removeExtra("open_youtube_section")
        }
        if (intent.getBooleanExtra("open_auto_surf_section", false)) {
            sendBroadcast(Intent("com.cybetra.app.surf.OPEN_AUTO_SECTION").setPackage(packageName))
            intent.removeExtra("open_auto_surf_section")
        }
    }
}
