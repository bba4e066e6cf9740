/*
 * Retrofit service with one JSON POST to the devices endpoint, taking an optional Cookie header
 * and returning a Deferred response body.
 */
package com.jallaza.util

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface Api {
    @Headers("Content-Type: application/json")
    @POST("devices")
    fun sendPushTokenAsync(@Header("Cookie") cookies: String?,@Body requestBody: RequestBody): Deferred<ResponseBody>

}
