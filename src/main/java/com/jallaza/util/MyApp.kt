/*
 * Application subclass that exposes itself through a static instance and starts Crashlytics
 * reporting through Fabric at launch.
 */
package com.jallaza.util

import android.app.Application
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, because the lateinit instance throws if it is read before onCreate runs.
        instance = this
        Fabric.with(this, Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build())
    }

    companion object {
        lateinit var instance: MyApp
    }

}
