package com.cybetra.app

import android.view.ViewTreeObserver
import android.webkit.WebView

/**
 * One-shot listener on the WebView's layout: once the WebView is at least
 * 48 CSS pixels high, bake that height into the slot page and load it.
 */
class AadsLayoutListener(
    private val webView: WebView,
    private val placement: String,
    private val frameUrl: String,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Converts pixels to density-independent pixels, e.g. 150 px at density 3.0 gives 50.
        val height = (webView.height / webView.resources.displayMetrics.density).toInt()
        if (height < 48) return
        // Removed before loading so the slot page loads only once.
        webView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        webView.loadDataWithBaseURL(
            placement,
            aadsSlotDocument(frameUrl, height),
            "text/html",
            "UTF-8",
            null,
        )
    }
}

// The slot page: a borderless iframe of frameUrl, full width and height CSS pixels high, on a
// page without margins or scrolling. The URL is escaped for the attribute it stands in.
internal fun aadsSlotDocument(frameUrl: String, height: Int): String {
    val src = frameUrl
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
    return """<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
html, body { margin: 0; padding: 0; overflow: hidden; background: transparent; }
iframe { display: block; width: 100%; height: ${height}px; border: 0; }
</style>
</head>
<body>
<iframe src="$src" height="$height" scrolling="no" frameborder="0"></iframe>
</body>
</html>"""
}
