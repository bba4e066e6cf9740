/*
 * Extension helpers for toasts, the soft keyboard, layout inflation, colors and JSON strings. The
 * toast overloads do nothing when given null text or a null resource id. The Fragment versions
 * also do nothing while detached from an activity. All of them funnel into the private showToast.
 */
package com.jallaza.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.json.JSONObject

fun Context.toast(text: String?, duration: Int = Toast.LENGTH_SHORT) {
    if (text != null) showToast(this, text, duration)
}

fun Context.toast(text: Int?, duration: Int = Toast.LENGTH_SHORT) {
    if (text != null) {
        // getString throws Resources.NotFoundException for an id that has no string.
        val string = this.getString(text)
        showToast(this, string, duration)
    }
}

fun Fragment.toast(text: String?, duration: Int = Toast.LENGTH_SHORT) {
    if (text != null && activity != null)
        showToast(activity!!, text, duration)
}

fun Fragment.toast(text: Int?, duration: Int = Toast.LENGTH_SHORT) {
    if (text != null && activity != null) {
        val string = activity!!.getString(text)
        showToast(activity!!, string, duration)
    }
}

fun Context.showKeyboard(v: View) {
    v.isFocusableInTouchMode = true
    v.requestFocus()
    // The input method is asked to show only 300 ms after focus is requested, and the request is
    // posted on the view.
    v.postDelayed({
        val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(v, 0)
    }, 300)
}

fun Context.hideKeyboard(v: View?) {
    // A null view, or a view without a window token (not attached), is skipped.
    if (v?.windowToken != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }
}

/**
 * By default the view is inflated without being attached, so the caller must add it to a parent.
 */
fun Context.inflate(@LayoutRes layoutRes: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(this).inflate(layoutRes, parent, attachToRoot)
}

fun Context.getColorCompat(@ColorRes color: Int): Int {
    return ContextCompat.getColor(this, color)
}


private fun showToast(context: Context, text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, text, duration).show()
}

fun JSONObject.optEmptyString(key: String): String {
    // A missing key gives "", and a JSON null comes back from optString as "null", which is also
    // turned into "". For example, {"k":null} yields "". A real string value "null" becomes "" as
    // well.
    return optString(key, "").takeUnless { it == "null" } ?: ""
}
