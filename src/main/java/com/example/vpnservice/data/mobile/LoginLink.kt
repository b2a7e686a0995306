package com.example.vpnservice.data.mobile

import io.ktor.http.decodeURLPart

/** Sign-in links: the token travels in the fragment, `…#<token>`. */
object LoginLink {
    /**
     * The percent-decoded, trimmed fragment, or null when it is empty or blank. A malformed
     * escape is kept as written rather than failing.
     */
    fun tokenFromFragment(fragment: String): String? =
        runCatching { fragment.decodeURLPart() }.getOrDefault(fragment).trim().ifEmpty { null }
}
