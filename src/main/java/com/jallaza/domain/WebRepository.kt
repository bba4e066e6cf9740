/*
 * Sends the device's push token to the backend and reports the outcome through LiveData.
 * sendPushNotificationToken builds a JSON body and hands the call from apiHandler.api to
 * apiHandler.request. It returns a LiveData that the callbacks fill later: success with the parsed
 * PushTokenDevicesResponse, error with apiHandler's message.
 */
package com.jallaza.domain

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.jallaza.util.ApiHandler
import com.jallaza.util.Result
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Performs the network calls of the web view screen.
 */
class WebRepository constructor(application: Application) {

	private var apiHandler: ApiHandler = ApiHandler(application)

	/**
	 * Registers the push notification token of this device with the backend.
	 */
	fun sendPushNotificationToken(
		cookies: String?,
		token: String
	): MutableLiveData<Result<PushTokenDevicesResponse>> {
		val data = MutableLiveData<Result<PushTokenDevicesResponse>>()
		val jsonRequest = JSONObject()
		jsonRequest.put("registration_id", token)
		jsonRequest.put("type", "android")
		jsonRequest.put("active", true)
		val body = RequestBody.create(
			MediaType.parse("application/json; charset=utf-8"),
			jsonRequest.toString()
		)
		val job = apiHandler.api.sendPushTokenAsync(cookies, body)
		apiHandler.request(job, ApiHandler.NetworkCallback<ResponseBody>().apply {
			success = { response ->
				try {
					// A body that cannot be read or parsed is only printed, so the LiveData then
					// gets no value at all.
					val result = JSONObject(response.string())
					data.value = Result.success(PushTokenDevicesResponse.fromJsonObject(result))
				} catch (ex: Exception) {
					ex.printStackTrace()
				}
			}
			error = { throwable ->
				data.value = Result.error(apiHandler.getErrorMessage(throwable))
			}
		})
		return data
	}
}
