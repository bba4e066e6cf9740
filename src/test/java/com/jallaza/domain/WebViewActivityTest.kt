/*
 * Drives WebViewActivity under Robolectric through its WebView callbacks: the URL it loads at
 * start, the loading overlay, back navigation, the file chooser and TLS errors. launch builds the
 * activity with optional string extras and runs it through setup. loadedUrl also advances the main
 * looper by 1600 ms before reading the shadow WebView's last loaded URL. Callbacks are invoked
 * directly on the clients the activity installed, because Robolectric's WebView renders nothing
 * and calls none of them itself.
 */
package com.jallaza.domain

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import com.jallaza.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private fun launch(vararg extras: Pair<String, String>): WebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private val WebViewActivity.webView: WebView get() = findViewById(R.id.mainWebView)

    private fun loadedUrl(vararg extras: Pair<String, String>): String {
        val activity = launch(*extras)
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        return shadowOf(activity.webView).lastLoadedUrl
    }

    @Test
    fun opensThePortalOrTheLinkItWasStartedOn() {
        // Right after launch only the blank page is loaded; the portal or the link follows once
        // the looper has advanced.
        assertEquals("about:blank", shadowOf(launch().webView).lastLoadedUrl)
        assertEquals("https://portal.example", loadedUrl())
        assertEquals("https://portal.example/grades", loadedUrl(WebViewActivity.EXTRAS_LINK to "https://portal.example/grades"))
        // A plain "link" extra gives the same result as EXTRAS_LINK.
        assertEquals("https://portal.example/news", loadedUrl("link" to "https://portal.example/news"))
    }

    @Test
    fun loadingOverlayCoversThePageWhileItLoads() {
        val activity = launch()
        val overlay = activity.findViewById<View>(R.id.profileNoDataContainer)
        val client = shadowOf(activity.webView).webViewClient
        // onPageStarted hides the WebView behind the overlay, and onPageFinished reverses the
        // swap.
        client.onPageStarted(activity.webView, "https://portal.example", null)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        client.onPageFinished(activity.webView, "https://portal.example")
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun backGoesBackInTheWebViewButNotToTheBlankPage() {
        val activity = launch()
        val webView = shadowOf(activity.webView)
        // The history begins with the blank page, so going back must stop at the portal's first
        // page.
        listOf("about:blank", "https://portal.example", "https://portal.example/grades", "https://portal.example/news")
            .forEach { webView.pushEntryToHistory(it) }
        // The key listener is read from the View's private listener info because View offers no
        // getter for it; it must treat the back key like onBackPressed.
        val keyListener = ReflectionHelpers.getField<View.OnKeyListener>(
            ReflectionHelpers.getField(activity.webView, "mListenerInfo"), "mOnKeyListener")

        // Two back steps from the news page reach the portal page; the third press is ignored
        // because the entry before that one is the blank page.
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        keyListener.onKey(activity.webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(2, webView.goBackInvocations)
        // Keys other than back are not consumed, whatever their action.
        assertFalse(keyListener.onKey(activity.webView, KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertFalse(keyListener.onKey(activity.webView, KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)))
        activity.onBackPressed()
        assertEquals(2, webView.goBackInvocations)
        assertEquals("https://portal.example", activity.webView.url)
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val activity = launch()
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        val chromeClient = shadowOf(activity.webView).webChromeClient

        // The chooser asks for any openable content under request code 1001, wrapped in a system
        // chooser intent.
        assertTrue(chromeClient.onShowFileChooser(activity.webView, callback, null))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val content = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("*/*", content.type)
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE))

        val file = Uri.parse("content://media/external/file/7")
        // The picked file's URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked.single()!!.toList())

        // A result without data answers the callback with null, and a second result for the same
        // chooser is not passed on.
        chromeClient.onShowFileChooser(activity.webView, callback, null)
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null)
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(2, picked.size)
        assertNull(picked[1])

        // The user cancels the chooser: the page's upload is answered, and a later chooser works.
        chromeClient.onShowFileChooser(activity.webView, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(3, picked.size)
        assertNull(picked[2])
    }

    @Test
    fun tlsErrorCancelsTheLoad() {
        val activity = launch()
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // onReceivedSslError cancels the load even when the error itself is null.
        shadowOf(activity.webView).webViewClient.onReceivedSslError(activity.webView, handler, null)
        assertTrue(cancelled)
    }
}
