/*
 * Passes the push token request straight to a WebRepository built with the application, so the
 * activity receives the repository's LiveData unchanged.
 */
package com.jallaza.domain

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.jallaza.util.Result

class WebViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

	private var repository: WebRepository = WebRepository(application)

	fun sendPushNotificationToken(cookies: String?, token: String): MutableLiveData<Result<PushTokenDevicesResponse>>{
		return repository.sendPushNotificationToken(cookies, token)
	}
}
