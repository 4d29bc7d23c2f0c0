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
