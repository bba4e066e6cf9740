/*
 * Hosts a single WebView that shows the site, uploads files the user picks and registers the push
 * token once a login cookie appears. onCreate applies the settings and clients and loads
 * about:blank, then after 1500 ms loads the link from the extras or BuildConfig.WEB_VIEW_URL. Each
 * request seen by shouldInterceptRequest can copy the csrftoken and sessionid cookies into prefs
 * and call sendPushToken, which starts at most one send at a time through WebViewModel.
 * isPushTokenSent is seeded from prefs and shared between that request thread and the main thread;
 * a saml_logout request resets it so the next login sends the token again.
 */
package com.jallaza.domain

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jallaza.BuildConfig
import com.jallaza.R
import com.jallaza.util.PrefsManager
import com.jallaza.util.Result
import com.jallaza.util.makeGone
import com.jallaza.util.makeVisible
import kotlinx.android.synthetic.main.activity_web_view.*
import java.util.concurrent.atomic.AtomicBoolean

class WebViewActivity : AppCompatActivity() {

	companion object {
		const val EXTRAS_LINK = "extras_link"
		private const val FILE_CHOOSER_CODE = 1001
		private const val TAG = "host_web_view"
	}

	lateinit var prefs: PrefsManager
	lateinit var viewModel: WebViewModel
	/**
	 * Pending WebView file callback, kept from onShowFileChooser until onActivityResult answers it
	 * and clears it.
	 */
	private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null
	private var link = ""
	/**
	 * Atomic because WebView calls shouldInterceptRequest off the main thread, while the observer
	 * in sendPushToken updates it on the main thread.
	 */
	var isPushTokenSent = AtomicBoolean(false)

	override fun onCreate(savedInstanceState: Bundle?) {
		Log.d(TAG, "onCreate called")
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_web_view)
		viewModel = ViewModelProviders.of(this).get(WebViewModel::class.java)
		prefs = PrefsManager.getInstance(this)
		isPushTokenSent.set(prefs.isPushTokenSent)
		getExtras(intent.extras ?: savedInstanceState)
		setWebViewSettings()
		configureBackNavigation()
		setWebViewClients()
		// The blank page becomes the first history entry; onBackPressed refuses to go back to it,
		// so back stops at the first real page.
		mainWebView.loadUrl("about:blank")

		Handler().postDelayed({
			if (link.isBlank()) {
				mainWebView.loadUrl(BuildConfig.WEB_VIEW_URL)
			} else {
				mainWebView.loadUrl(link)
			}
		}, 1500)
	}

	private fun setWebViewClients() {
		mainWebView.webChromeClient = object : WebChromeClient() {
			override fun onShowFileChooser(
				webView: WebView?,
				filePathCallback: ValueCallback<Array<Uri>>?,
				fileChooserParams: FileChooserParams?
			): Boolean {
				// Returning true below means this activity owns the callback and must answer it in
				// onActivityResult, even when the user cancels.
				uploadMsgCallbackArray = filePathCallback
				val chooserIntent = Intent(Intent.ACTION_CHOOSER)
				chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
				chooserIntent.putExtra(
					Intent.EXTRA_INTENT,
					Intent(Intent.ACTION_GET_CONTENT)
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setType("*/*")
				)
				this@WebViewActivity.startActivityForResult(chooserIntent, FILE_CHOOSER_CODE)
				return true
			}
		}
		mainWebView.webViewClient = object : WebViewClient() {
			override fun shouldInterceptRequest(
				view: WebView?,
				request: WebResourceRequest?
			): WebResourceResponse? {
				val url = request?.url.toString()
				Log.d(TAG, "shouldInterceptRequest called with url=$url")
				// A logout URL clears the saved cookies and the sent flag so the token is
				// registered again for whoever signs in next.
				if (url.contains("saml_logout")) {
					Log.d(TAG, "logout called cache cleared")
					isPushTokenSent.set(false)
					prefs.csfrToken = ""
					prefs.sessionId = ""
				}
				if (!isPushTokenSent.get()) {
					Log.d(TAG, "isPushTokenSent = false")
					val cookies = CookieManager.getInstance().getCookie(url)
					cookies?.split(";")?.let { cookiesList ->
						for (item in cookiesList) {
							if (item.contains("csrftoken")) {
								// Splits one cookie pair on "=": for " csrftoken=abc" the second
								// part "abc" is stored, while " csrftoken=" drops the empty tail
								// and stores "".
								item.split("=".toRegex()).dropLastWhile { it.isEmpty() }
									.toTypedArray().also {
										prefs.csfrToken = it.getOrElse(1) { "" }
									}
							} else if (item.contains("sessionid")) {
								item.split("=".toRegex()).dropLastWhile { it.isEmpty() }
									.toTypedArray().also {
										prefs.sessionId = it.getOrElse(1) { "" }
									}
							}
						}
					}
					// Only the CSRF token is required before sending; an empty sessionid does not
					// block the request.
					if (!prefs.csfrToken.isNullOrBlank() &&
						!isPushTokenSent.get())
					{
						Log.d(TAG, "send push token called with cookies $cookies")
						// Still on the WebView request thread here; sendPushToken moves the call
						// to the main thread.
						sendPushToken(cookies)
					}
				}
				return super.shouldInterceptRequest(view, request)
			}

			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				super.onPageStarted(view, url, favicon)
				Log.d(TAG, "onPageStarted with url=$url")
				// The placeholder container covers the page while it loads and is swapped back in
				// onPageFinished.
				findViewById<ConstraintLayout>(R.id.profileNoDataContainer)?.makeVisible()
				findViewById<WebView>(R.id.mainWebView)?.makeGone()
			}

			override fun onPageFinished(view: WebView, url: String) {
				super.onPageFinished(view, url)
				Log.d(TAG, "onPageFinished with url=$url")
				findViewById<ConstraintLayout>(R.id.profileNoDataContainer)?.makeGone()
				findViewById<WebView>(R.id.mainWebView)?.makeVisible()
			}
			override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
				// Any certificate error cancels that load instead of proceeding.
				handler?.cancel()
			}
		}
	}

	private fun setWebViewSettings() {
		CookieManager.setAcceptFileSchemeCookies(true)
		val cookieManager = CookieManager.getInstance()
		cookieManager.setAcceptCookie(true)
		cookieManager.acceptCookie()
		findViewById<WebView>(R.id.mainWebView).settings.apply {
			cacheMode = WebSettings.LOAD_DEFAULT
			loadsImagesAutomatically = true
			javaScriptEnabled = true
			allowContentAccess = true
			domStorageEnabled = true
			javaScriptCanOpenWindowsAutomatically = true
			allowFileAccess = true
			allowFileAccessFromFileURLs = false
			allowUniversalAccessFromFileURLs = false
		}
		findViewById<WebView>(R.id.mainWebView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
		mainWebView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
	}

	override fun onPause() {
		super.onPause()
		// Writes the in-memory cookies to storage so the session cookies read above survive the
		// app being killed.
		CookieManager.getInstance().flush()
	}

	/**
	 * Never calls super, so back never closes the activity; it only steps back in web history.
	 */
	override fun onBackPressed() {
		Log.d(TAG, "onBackPressed called")
		if (mainWebView.canGoBack()) {
			Log.d(TAG, "Web view can go back")
			val currentIndex = mainWebView.copyBackForwardList().currentIndex
			val copyBackForwardList = mainWebView.copyBackForwardList()
			val prevHistoryUrl = copyBackForwardList.getItemAtIndex(currentIndex - 1).url
			Log.d(TAG, "Prev url is $prevHistoryUrl")
			if (prevHistoryUrl != "about:blank") {
				Log.d(TAG, "WebView goBack called")
				mainWebView.goBack()
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == FILE_CHOOSER_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				val uriData = data?.dataString

				uriData?.let {
					try {
						val uri = Uri.parse(uriData)
						uploadMsgCallbackArray?.onReceiveValue(arrayOf(uri))
						uploadMsgCallbackArray = null
					} catch (e: Exception) {
						e.printStackTrace()
					}
				} ?: run {
					// No data in the result: the callback gets null so the page's file request
					// ends without a file.
					uploadMsgCallbackArray?.onReceiveValue(null)
					uploadMsgCallbackArray = null
					return
				}

			} else {
				// A cancelled chooser also answers with null, releasing the pending callback.
				uploadMsgCallbackArray?.onReceiveValue(null)
				uploadMsgCallbackArray = null
			}
		}
	}

	private fun configureBackNavigation() {
		findViewById<WebView>(R.id.mainWebView).setOnKeyListener(object : View.OnKeyListener {
			// Consumes the back key, which goes through onBackPressed when pressed; other keys reach the page
			override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
				if (keyCode != KeyEvent.KEYCODE_BACK) return false
				// The key-up event is consumed too, so one press runs onBackPressed once, on key
				// down.
				if (event.action != KeyEvent.ACTION_DOWN) return true
				when (keyCode) {
					KeyEvent.KEYCODE_BACK -> onBackPressed()
				}
				return true
			}
		})
	}

	/**
	 * Reads EXTRAS_LINK, then lets any key spelled "link" in any letter case replace it; with no
	 * bundle the link stays empty and onCreate loads the default URL.
	 */
	private fun getExtras(inputBundle: Bundle?) {
		link = inputBundle?.getString(EXTRAS_LINK, "") ?: ""
		inputBundle?.apply {
			for (item in keySet()) {
				if ("link".equals(item, true)) {
					link = get(item) as String
				}
			}
		}
	}

	private fun sendPushToken(cookies: String?) {
		val token = prefs.pushNotificationToken ?: ""
		// compareAndSet lets only one caller start a request; the flag stays true while it is
		// pending.
		if (!token.isBlank() && isPushTokenSent.compareAndSet(false, true)) {
			Log.d(TAG, "Request sent")
			runOnUiThread {
				viewModel.sendPushNotificationToken(cookies, token)
					.observe(this, Observer { apiResponse ->
						when (apiResponse.status) {
							Result.STATUS_SUCCESS -> {
								Log.d(TAG, "Response success on push token sent")
								// Only a success is saved to prefs, so the next launch skips
								// sending; an error clears both flags so a later request retries.
								prefs.isPushTokenSent = true
							}
							Result.STATUS_ERROR -> {
								Log.d(TAG, "Response error on push token sent")
								isPushTokenSent.set(false)
								prefs.isPushTokenSent = false
							}
						}
					})
			}
		}
	}
}
