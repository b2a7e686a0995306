package com.example.vpnservice.di

import com.russhwolf.settings.Settings

/**
 * The session that sign-in saved in [store]: read live, so a sign-out or a new sign-in shows at
 * once. Blank values count as absent.
 */
class AuthSession(private val store: Settings) {
    /** Null when signed out; a new value for each sign-in. */
    val currentSessionId: String? get() = value(KEY_SESSION_ID)

    /** The bearer token for the app's API; null when signed out. */
    val token: String? get() = value(KEY_TOKEN)

    /** The account's subscription link, an absolute URL. */
    val subscriptionUrl: String? get() = value(KEY_SUBSCRIPTION_URL)

    val isLoggedIn: Boolean get() = currentSessionId != null

    private fun value(key: String) = store.getStringOrNull(key)?.takeIf { it.isNotBlank() }

    companion object {
        const val STORE = "session"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_TOKEN = "token"
        const val KEY_SUBSCRIPTION_URL = "subscription_url"
    }
}
