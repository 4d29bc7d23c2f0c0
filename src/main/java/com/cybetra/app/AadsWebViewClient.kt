package com.cybetra.app

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the embedded ad page inside the WebView and opens every other
 * http(s) main-frame navigation in the system browser.
 *
 * The ad page is recognised only by the exact scheme and host it was
 * framed with, the "/aads" path and an empty query. Other schemes are
 * swallowed without being opened.
 */
class AadsWebViewClient(
    private val pageScheme: String,
    private val pageHost: String,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe navigations load in place without any checks.
        if (!request.isForMainFrame) return false
        val url = request.url
        val host = url.host?.lowercase() ?: ""
        val scheme = url.scheme?.lowercase() ?: ""
        // pageScheme and pageHost must be lowercase, because the URL's scheme and host are
        // compared lowercased.
        val ownPage = scheme == pageScheme &&
            host == pageHost &&
            url.path == "/aads" &&
            url.query.isNullOrEmpty()
        if (ownPage) return false
        if (scheme == "https" || scheme == "http") {
            // If no activity can open the URL, the error is dropped and the load stays cancelled.
            runCatching {
                view.context.startActivity(
                    Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        // True cancels the load in the WebView, including for non-http schemes.
        return true
    }
}
