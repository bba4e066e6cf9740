/*
 * Checks how WebViewActivity registers the stored push token with the portal's API once a page
 * request finds the csrftoken and sessionid cookies. Each test resets preferences and cookies and
 * starts a local API server that keeps the registered devices. requestPage feeds a page request to
 * the activity's WebViewClient, and idleMainLooperUntil waits for the asynchronous answer.
 */
package com.jallaza.domain

import android.webkit.CookieManager
import android.webkit.WebView
import com.jallaza.R
import com.jallaza.idleMainLooperUntil
import com.jallaza.pageRequest
import com.jallaza.stubs.PortalApiStandIn
import com.jallaza.util.ApiHandler
import com.jallaza.util.PrefsManager
import com.jallaza.util.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class PushTokenRegistrationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefsManager.getInstance(app)
    private lateinit var api: PortalApiStandIn

    @Before
    fun setUp() {
        // Reset so that each test starts with no session, the sent flag cleared and a known token
        // to register.
        prefs.isPushTokenSent = false
        prefs.csfrToken = ""
        prefs.sessionId = ""
        prefs.pushNotificationToken = "fcm-token-1"
        CookieManager.getInstance().removeAllCookies(null)
        api = PortalApiStandIn().start()
    }

    @After
    fun tearDown() = api.stop()

    /** Starts the activity and has the WebView engine report a request for [url] to its client. */
    private fun requestPage(url: String, activity: WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()): WebViewActivity {
        val webView = activity.findViewById<WebView>(R.id.mainWebView)
        // Only the interception hook is called, so these tests exercise the cookie reading in
        // shouldInterceptRequest on its own.
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, pageRequest(url))
        return activity
    }

    @Test
    fun tokenIsRegisteredOnceThePortalHasSetItsCookies() {
        CookieManager.getInstance().setCookie("https://portal.example", "csrftoken=csrf-1")
        CookieManager.getInstance().setCookie("https://portal.example", "sessionid=session-1")

        val activity = requestPage("https://portal.example/home")
        // The answer comes on another thread, so the looper runs until the stored flag is set.
        idleMainLooperUntil { prefs.isPushTokenSent }

        assertTrue(prefs.isPushTokenSent)
        assertEquals("csrf-1", prefs.csfrToken)
        val device = api.devices.single()
        assertEquals("fcm-token-1", device.getString("registration_id"))
        assertEquals("android", device.getString("type"))
        assertTrue(device.getBoolean("active"))

        // A second page request must not register again; the sleep gives any stray POST time to
        // reach the server before the count.
        requestPage("https://portal.example/grades", activity)
        Thread.sleep(500)
        assertEquals(1, api.devices.size)
    }

    @Test
    fun cookiesAreReadInAnyOrderAndAnEmptyCsrfTokenSendsNothing() {
        CookieManager.getInstance().setCookie("https://portal.example", "sessionid=session-3")
        CookieManager.getInstance().setCookie("https://portal.example", "csrftoken=")

        // The sessionid cookie is stored even though it was set first and the CSRF token is empty,
        // and with that empty token nothing is sent.
        val activity = requestPage("https://portal.example/home")
        assertFalse(activity.isPushTokenSent.get())
        assertEquals("session-3", prefs.sessionId)

        // A non-empty CSRF token makes the next page request send the token.
        CookieManager.getInstance().setCookie("https://portal.example", "csrftoken=csrf-3")
        requestPage("https://portal.example/grades", activity)
        idleMainLooperUntil { prefs.isPushTokenSent }
        assertEquals("csrf-3", prefs.csfrToken)
        assertEquals("fcm-token-1", api.devices.single().getString("registration_id"))
    }

    @Test
    fun refusedRegistrationIsAnErrorAndLetsTheTokenBeSentAgain() {
        // A csrftoken left from an earlier session, while the page's cookies hold none.
        prefs.csfrToken = "stale"
        CookieManager.getInstance().setCookie("https://portal.example", "sessionid=session-2")

        val activity = requestPage("https://portal.example/home")
        // The in-memory flag is set as soon as the request leaves; the server's 403 for the stale
        // CSRF token clears it again and records no device.
        assertTrue(activity.isPushTokenSent.get())
        idleMainLooperUntil { !activity.isPushTokenSent.get() }
        assertFalse(activity.isPushTokenSent.get())
        assertFalse(prefs.isPushTokenSent)
        assertTrue(api.devices.isEmpty())

        // Called directly, the refused call yields the server-error message, while an unknown host
        // maps to the no-connection one.
        val result = WebRepository(app).sendPushNotificationToken("sessionid=session-2", "fcm-token-1")
        idleMainLooperUntil { result.value != null }
        assertEquals(Result.error<PushTokenDevicesResponse>(R.string.alert_server_error), result.value)

        assertEquals(R.string.alert_no_connection, ApiHandler(app).getErrorMessage(UnknownHostException()))
    }

    @Test
    fun samlLogoutClearsTheSessionTokens() {
        prefs.csfrToken = "csrf-1"
        prefs.sessionId = "session-1"
        prefs.isPushTokenSent = true

        // Requesting the SAML logout path empties both stored tokens and clears the sent flag.
        val activity = requestPage("https://portal.example/saml_logout/")

        assertEquals("", prefs.csfrToken)
        assertEquals("", prefs.sessionId)
        assertFalse(activity.isPushTokenSent.get())
    }
}
