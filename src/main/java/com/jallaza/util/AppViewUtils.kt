/*
 * Tracks at most one app-wide progress dialog. Showing creates one only when none is tracked.
 * Hiding dismisses it and clears the reference so the next show can build a new one.
 */
package com.jallaza.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

object AppViewUtils {
    private var progressDialog: TransparentProgressDialog? = null
    private var alertDialog: AlertDialog? = null

    fun showProgressDialog(context: Context?) {
        if (progressDialog == null && context != null) {
            progressDialog = TransparentProgressDialog(context)
            progressDialog?.show()
        }
    }

    fun hideProgressDialog() {
        try {
            progressDialog?.apply { if (isShowing) dismiss() }
            // Cleared even when the dialog was not showing.
            progressDialog = null
        } catch (e: Exception) {
            Logger.e("Error hiding dialog", e)
        }

    }
}
