package com.jallaza

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import com.jallaza.domain.WebViewActivity
import com.jallaza.stubs.PortalApiStandIn
import com.jallaza.util.MyFirebaseMessagingService
import com.jallaza.util.PrefsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app with Robolectric as its Android host: `mvn -q test -Dtest=Launcher`, with
 * optional -Dlink=… (a notification's link), -Dtoken=… (a new FCM token) and -Dcookies=… (the
 * portal's session cookies, as "csrftoken=…; sessionid=…"). It plays the hosts' parts only: the
 * portal API's stand-in, FCM, the portal at login and the WebView engine reporting the page.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val api = PortalApiStandIn().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            System.getProperty("token")?.let {
                Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(it)
            }
            System.getProperty("cookies")?.split(";")?.forEach {
                CookieManager.getInstance().setCookie(BuildConfig.WEB_VIEW_URL, it.trim())
            }
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WebViewActivity::class.java)
            System.getProperty("link")?.let { intent.putExtra(WebViewActivity.EXTRAS_LINK, it) }
            val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)

            val webView = activity.findViewById<WebView>(R.id.mainWebView)
            val url = shadowOf(webView).lastLoadedUrl
            val client = shadowOf(webView).webViewClient
            client.onPageStarted(webView, url, null)
            client.shouldInterceptRequest(webView, pageRequest(url))
            idleMainLooperUntil { activity.isPushTokenSent.get() == PrefsManager.getInstance(app).isPushTokenSent }
            client.onPageFinished(webView, url)

            val shown = listOf(R.id.mainWebView to "mainWebView", R.id.profileNoDataContainer to "profileNoDataContainer")
                .filter { activity.findViewById<View>(it.first).visibility == View.VISIBLE }
                .joinToString { it.second }
            println("Loaded URL: $url")
            println("Shown: $shown")
            println("Push token sent: ${PrefsManager.getInstance(app).isPushTokenSent}")
            println("Devices registered by the API stand-in: ${api.devices}")
        } finally {
            api.stop()
        }
    }
}
