/*
 * Keeps the user's privacy consent as one boolean in a private preferences file; it reads false
 * until accept stores true.
 */
package com.renrira.grass.core.privacy

import android.content.Context

class PrivacyConsentStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isAccepted(): Boolean = preferences.getBoolean(ACCEPTED_KEY, false)

    /**
     * commit writes synchronously and reports whether the save succeeded.
     */
    fun accept(): Boolean = preferences.edit().putBoolean(ACCEPTED_KEY, true).commit()

    companion object {
        const val PREFERENCES_NAME = "grass_privacy_consent"
        private const val ACCEPTED_KEY = "accepted"
    }
}
