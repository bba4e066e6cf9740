/*
 * Thin wrapper over android.util.Log that tags every error and debug message with one shared tag.
 */
package com.jallaza.util

import android.util.Log

object Logger {

    private const val TAG = "jallaza_logs"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(msg: String, e: Throwable) {
        Log.e(TAG, msg, e)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
