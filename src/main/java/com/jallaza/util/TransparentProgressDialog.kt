/*
 * A dialog that cannot be cancelled and has no title or background shows the custom_loading_dialog
 * layout and tints its progress wheel with the status bar color.
 */
package com.jallaza.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar
import com.jallaza.R

class TransparentProgressDialog(context: Context) : Dialog(context) {

    init {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)

        setContentView(R.layout.custom_loading_dialog)

        val progressBar: ProgressBar = findViewById(R.id.customLoadingDialogProgressWheel)
        // MULTIPLY blends the tint with the drawable's own pixels rather than replacing them.
        progressBar.indeterminateDrawable.setColorFilter(
            context.getColorCompat(
                R.color.statusBarColor
            ), PorterDuff.Mode.MULTIPLY
        )
    }

}
