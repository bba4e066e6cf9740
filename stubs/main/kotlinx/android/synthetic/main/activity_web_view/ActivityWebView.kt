// Stand-in for the view accessor that the kotlin-android-extensions compiler plugin generated for
// layout activity_web_view: that plugin runs on no Kotlin compiler that can read android-all 15.
package kotlinx.android.synthetic.main.activity_web_view

import android.app.Activity
import android.webkit.WebView
import com.jallaza.R

val Activity.mainWebView: WebView
    get() = findViewById(R.id.mainWebView)
