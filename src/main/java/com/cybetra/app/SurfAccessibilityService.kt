/*
 * Watches the browser (or the YouTube app) that the surf_access_state prefs name and keeps that
 * file's flags current for the timer services: browser_active while it is the app in front,
 * host_matches / host_verified when its address bar shows the expected host, page_ready when both
 * hold. Configured by xml/surf_accessibility_config; SurfPermissions.accessibilityEnabled looks
 * for it.
 */
package com.cybetra.app

import android.accessibilityservice.AccessibilityService
import android.net.Uri
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class SurfAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val state = getSharedPreferences(YoutubePlaybackTimer.ACCESS_PREFS, MODE_PRIVATE)
        // Nothing is watched while no timer has written a target.
        val browserPackage = state.getString("browser_package", null) ?: return
        val root = rootInActiveWindow
        val activePackage = root?.packageName?.toString() ?: event?.packageName?.toString() ?: return
        // The notification shade and this app's own overlay leave the state as it is.
        if (activePackage == SYSTEM_UI_PACKAGE || (activePackage == packageName && root == null)) return
        val browserActive = activePackage == browserPackage
        val now = System.currentTimeMillis()
        val editor = state.edit().putBoolean("browser_active", browserActive).putLong("event_at", now)
        var hostMatches = state.getBoolean("host_matches", false)
        if (browserActive) {
            val expectedHost = state.getString("expected_host", null).orEmpty()
            val shownHost = root?.let(::addressBarHost)
            when {
                shownHost != null -> hostMatches = hostMatches(shownHost, expectedHost)
                // The YouTube app has no address bar: being in it is being on its host.
                state.getBoolean(YoutubePlaybackTimer.PREF_YOUTUBE_MODE, false) -> hostMatches = true
            }
            editor.putBoolean("host_matches", hostMatches).putBoolean("host_verified", hostMatches)
            if (hostMatches) editor.putLong("host_verified_at", now)
        }
        editor.putBoolean("page_ready", browserActive && hostMatches).apply()
    }

    override fun onInterrupt() = Unit

    // The host of the URL in the browser's address bar; null when none is found or it holds no
    // host (for example while the user types a search).
    private fun addressBarHost(root: AccessibilityNodeInfo): String? {
        val pending = ArrayDeque<AccessibilityNodeInfo>().apply { add(root) }
        var visited = 0
        while (pending.isNotEmpty() && visited < MAX_NODES) {
            val node = pending.removeFirst()
            visited += 1
            val id = node.viewIdResourceName.orEmpty()
            if (ADDRESS_BAR_IDS.any { id.endsWith(it) }) {
                val text = node.text?.toString()?.trim().orEmpty()
                if (text.isEmpty() || text.contains(' ')) return null
                val url = if (text.contains("://")) text else "https://$text"
                return Uri.parse(url).host?.takeIf { it.contains('.') }
            }
            for (index in 0 until node.childCount) node.getChild(index)?.let(pending::add)
        }
        return null
    }

    // www. is ignored on both sides, and a subdomain of the expected host counts as the host.
    private fun hostMatches(shown: String, expected: String): Boolean {
        val host = shown.lowercase().removePrefix("www.")
        val target = expected.lowercase().removePrefix("www.")
        return target.isNotEmpty() && (host == target || host.endsWith(".$target"))
    }

    private companion object {
        const val SYSTEM_UI_PACKAGE = "com.android.systemui"
        const val MAX_NODES = 400
        // Address bar view ids of the common browsers (Chrome and its forks, Samsung Internet,
        // Firefox, Opera, Edge).
        val ADDRESS_BAR_IDS = listOf(
            ":id/url_bar",
            ":id/location_bar_edit_text",
            ":id/mozac_browser_toolbar_url_view",
            ":id/url_field",
            ":id/url",
        )
    }
}
