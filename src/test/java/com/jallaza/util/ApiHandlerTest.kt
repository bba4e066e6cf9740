/*
 * Checks the shared progress dialog and ApiHandler's error handling together, since a request
 * error must hide the dialog that the request showed. Showing the dialog twice leaves one dialog
 * on screen, with its spinner tinted in the status bar color. A missing host and an HTTP 500 then
 * each raise a toast with their own message.
 */
package com.jallaza.util

import android.graphics.PorterDuffColorFilter
import android.widget.ProgressBar
import com.jallaza.R
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class ApiHandlerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun progressDialogIsShownOnceAndRequestErrorsHideItWithAToast() {
        AppViewUtils.showProgressDialog(app)
        val dialog = ShadowDialog.getLatestDialog() as TransparentProgressDialog
        // The second call reuses the dialog already shown instead of stacking another.
        AppViewUtils.showProgressDialog(app)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(dialog.isShowing)
        val spinner = dialog.findViewById<ProgressBar>(R.id.customLoadingDialogProgressWheel)
        assertEquals(app.getColor(R.color.statusBarColor), (spinner.indeterminateDrawable.current.colorFilter as PorterDuffColorFilter).color)

        val handler = ApiHandler(app)
        handler.handleRequestError(UnknownHostException())
        assertFalse(dialog.isShowing)
        assertEquals(app.getString(R.string.alert_no_connection), ShadowToast.getTextOfLatestToast())

        // The response body is left empty; the 500 status alone is enough to give the server-error
        // toast.
        handler.handleRequestError(HttpException(Response.error<Any>(500, ResponseBody.create(MediaType.parse("text/plain"), ""))))
        assertEquals(app.getString(R.string.alert_server_error), ShadowToast.getTextOfLatestToast())
    }
}
