/*
 * Holds the login token and phone in a private preferences file, and clear also wipes the separate
 * account chat cache file.
 */
package com.renrira.grass.core.session

import android.content.Context

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("grass_session", Context.MODE_PRIVATE)
    private val accountChatCache = context.getSharedPreferences(
        ACCOUNT_CHAT_CACHE_PREFERENCES,
        Context.MODE_PRIVATE
    )

    /**
     * A missing value reads as an empty string; writes use apply, so they reach disk
     * asynchronously.
     */
    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) = prefs.edit().putString("token", value).apply()

    var phone: String
        get() = prefs.getString("phone", "").orEmpty()
        set(value) = prefs.edit().putString("phone", value).apply()

    /**
     * True only when the token holds at least one non-whitespace character.
     */
    val isLoggedIn: Boolean
        get() = token.isNotBlank()

    fun clear() {
        prefs.edit().clear().apply()
        accountChatCache.edit().clear().apply()
    }

    companion object {
        const val ACCOUNT_CHAT_CACHE_PREFERENCES = "grass_plane_demand_chat"
    }
}
