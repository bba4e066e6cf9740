/*
 * Runs Retrofit Deferred calls in a main-thread coroutine and sends the result to a
 * NetworkCallback. request awaits the call and passes the value to success. Any Throwable goes to
 * the callback's error lambda when one is set. Otherwise handleRequestError hides the shared
 * progress dialog and shows a toast through MyApp.instance. getErrorMessage maps the same
 * exceptions to string resources for callers that show their own message.
 */
package com.jallaza.util

import android.content.Context
import com.jallaza.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.net.UnknownHostException

class ApiHandler(context: Context) {
    var api: Api = RestClient.get(context)

    fun <T> request(call: Deferred<T>, callback: NetworkCallback<T>) {
        // success is lateinit, so reading it here throws if the caller never assigned it.
        request(call, callback.success, callback.error)
    }

    private fun <T> request(call: Deferred<T>, onSuccess: ((T) -> Unit)?, onError: ((Throwable) -> Unit)?) {
        // Each call creates a new scope that is not tied to any lifecycle; running on Main lets
        // callbacks touch the UI directly.
        CoroutineScope(Dispatchers.Main).launch {
            // If onSuccess were null, the call would never be awaited and its errors would go
            // unreported.
            onSuccess?.let {
                try {
                    it(call.await())
                } catch (e: Throwable) {
                    handleError(onError, e)
                }
            }
        }
    }

    private fun handleError(onError: ((Throwable) -> Unit)?, t: Throwable) {
        when (onError != null) {
            true -> onError(t)
            false -> handleRequestError(t)
        }
    }

    fun handleRequestError(t: Throwable) {
        AppViewUtils.hideProgressDialog()
        // Any other Throwable only dismisses the dialog and shows no toast.
        when (t) {
            is UnknownHostException -> {
                MyApp.instance.toast(R.string.alert_no_connection)
            }
            is HttpException -> {
                MyApp.instance.toast(R.string.alert_server_error)
            }
        }
    }

    fun getErrorMessage(t: Throwable): Int? {
        // Unlike handleRequestError, every non-network failure, not just HttpException, maps to
        // the server-error string.
        return when (t) {
            is UnknownHostException -> R.string.alert_no_connection
            else -> R.string.alert_server_error
        }
    }

    class NetworkCallback<T> {
        lateinit var success: (T) -> Unit
        var error: ((Throwable) -> Unit)? = null
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 20
    }
}
