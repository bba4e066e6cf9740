/*
 * Process-wide singleton over one private SharedPreferences file. It holds the session id,
 * csfrToken, auth token, push token and a flag for whether the push token was sent. Each property
 * reads straight from the preferences and writes with apply. Writes therefore reach disk
 * asynchronously, but later reads see them at once.
 */
package com.jallaza.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class PrefsManager private constructor(ctx: Context) {
    private val mPrefs: SharedPreferences = ctx.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to false until set.
     */
    var isPushTokenSent: Boolean
        get() = mPrefs.getBoolean(KEY_IS_PUSH_TOKEN_SENT, false)
        set(sent) = mPrefs.edit().putBoolean(KEY_IS_PUSH_TOKEN_SENT, sent).apply()

    /**
     * The string getters return "" for a missing key. Setting null removes the key, so the next
     * read also gives "".
     */
    var sessionId: String?
        get() = mPrefs.getString(KEY_SESSION_ID, "")
        set(token) = mPrefs.edit().putString(KEY_SESSION_ID, token).apply()

    var csfrToken: String?
        get() = mPrefs.getString(KEY_CSFR_TOKEN, "")
        set(token) = mPrefs.edit().putString(KEY_CSFR_TOKEN, token).apply()

    var authToken: String?
        get() = mPrefs.getString(KEY_AUTH_TOKEN, "")
        set(token) = mPrefs.edit().putString(KEY_AUTH_TOKEN, token).apply()

    var pushNotificationToken: String?
        get() = mPrefs.getString(KEY_PUSH_NOTIFICATIONS_TOKEN, "")
        set(token) = mPrefs.edit().putString(KEY_PUSH_NOTIFICATIONS_TOKEN, token).apply()

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: PrefsManager? = null
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_CSFR_TOKEN = "csfr_token"
        private const val KEY_PUSH_NOTIFICATIONS_TOKEN = "push_token"
        private const val KEY_AUTH_TOKEN = "jallaza_auth_token"
        private const val KEY_IS_PUSH_TOKEN_SENT = "is_push_token_sent"
        private const val SHARED_PREFERENCE_NAME = "jallaza"

        // The first call needs a non-null context, and later calls ignore ctx. Passing null before
        // any instance exists throws NullPointerException at the !!.
        fun getInstance(ctx: Context?): PrefsManager {
            if (instance == null && ctx != null) {
                instance = PrefsManager(ctx)
            }
            return instance!!
        }
    }
}
