package com.jallaza

import android.net.Uri
import android.webkit.WebResourceRequest
import org.robolectric.shadows.ShadowLooper

/**
 * The WebView engine's part, which Robolectric's WebView doesn't play: a page request as the engine
 * hands it to the WebViewClient.
 */
fun pageRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Runs the main looper until [done] holds, for ten seconds at most: Retrofit answers on its own
 * thread and ApiHandler resumes on the main one.
 */
fun idleMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
