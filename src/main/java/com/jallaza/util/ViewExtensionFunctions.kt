/*
 * Shortcuts that show or remove a view by setting its visibility.
 */
package com.jallaza.util

import android.view.View

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}
