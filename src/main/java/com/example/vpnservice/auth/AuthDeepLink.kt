package com.example.vpnservice.auth

import com.example.vpnservice.data.mobile.LoginLink
import com.example.vpnservice.ui.platform.AppInfo
import io.ktor.http.Url

/**
 * A sign-in deep link recognised by the app. Accepted shapes:
 *  - `<app scheme>://login#<token>` — a sign-in *token* in the fragment.
 *  - `https://vpnservice.example[/…]#<token>` — the same token form on the web host.
 *  - `https://vpnservice.example[/…]?login=…&pass=…` — password sign-in, both
 *    halves carried in the query.
 */
sealed interface AuthDeepLink {
    /** Password sign-in; both credentials travel in the link. */
    data class Login(val login: String, val password: String) : AuthDeepLink {
        /**
         * The password is masked so that logging or printing this value never shows it; a data
         * class's default toString would include both fields.
         */
        override fun toString() = "Login(login=$login, password=***)"
    }

    /** Sign-in token to redeem for a session (no password in the link). */
    data class Token(val token: String) : AuthDeepLink {
        /**
         * The token is masked for the same reason: it is enough to sign in on its own.
         */
        override fun toString() = "Token(***)"
    }

    companion object {
        private const val HOST = "vpnservice.example"
        private const val APP_LOGIN_HOST = "login"

        fun parse(link: String?): AuthDeepLink? {
            link ?: return null
            // Malformed text makes Url throw, and that is treated as "not a link" instead of
            // failing.
            val uri = runCatching { Url(link) }.getOrNull() ?: return null
            when {
                // App-scheme links accept only a fragment token. A login/pass query there yields
                // null.
                uri.protocol.name == AppInfo.appScheme && uri.host == APP_LOGIN_HOST ->
                    return LoginLink.tokenFromFragment(uri.encodedFragment)?.let(::Token)
                // Falls through to the shared web-host handling below.
                uri.protocol.name == "https" && uri.host == HOST -> Unit
                else -> return null
            }
            // A token in the fragment takes precedence; a login pair still works.
            LoginLink.tokenFromFragment(uri.encodedFragment)?.let { return Token(it) }
            // Only the login is trimmed. The password is used exactly as given, so surrounding
            // spaces stay part of it.
            val login = uri.parameters["login"]?.trim().orEmpty()
            val password = uri.parameters["pass"].orEmpty()
            // A missing or empty half of the pair yields null rather than a partial Login.
            return if (login.isNotEmpty() && password.isNotEmpty()) Login(login, password) else null
        }
    }
}
