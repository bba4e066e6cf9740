package com.jallaza.domain

import com.jallaza.util.optEmptyString
import org.json.JSONObject

/**
 * The device record that the API answers when a push token is registered.
 */
data class PushTokenDevicesResponse(val registrationId: String, val type: String, val active: Boolean) {

	companion object {
		fun fromJsonObject(json: JSONObject): PushTokenDevicesResponse {
			return PushTokenDevicesResponse(
				json.optEmptyString("registration_id"),
				json.optEmptyString("type"),
				json.optBoolean("active")
			)
		}
	}
}
