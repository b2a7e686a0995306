package com.example.vpnservice.domain

import java.net.URLDecoder

/**
 * A server from the subscription, one subtype per protocol. [name] is the link's fragment, whose
 * tokens [ServerCountry] reads; [params] holds the link's query parameters, decoded, under the
 * link's own keys (`security`, `sni`, `type`, `path`, `obfs-password`, …).
 */
sealed interface ProxyNode {
    val name: String
    val host: String
    val port: Int
    val params: Map<String, String>

    /** The outbound protocol of the core config and the scheme in [ServerKey]. */
    val protocol: String

    companion object {
        /** Every share link in [text], one a line; lines that are not a known link are skipped. */
        fun parseLinks(text: String): List<ProxyNode> = text.lines().mapNotNull { parse(it.trim()) }

        /**
         * `vless://<uuid>@<host>:<port>?<params>#<name>` or `hysteria2://<auth>@<host>:<port>/?<params>#<name>`
         * (also `hy2://`); an IPv6 host is written in brackets, and of a port list ("443,8443-8450")
         * the first port is taken. A link without a name is named "<host>:<port>".
         */
        fun parse(link: String): ProxyNode? {
            val scheme = link.substringBefore("://", "").lowercase()
            val body = link.substringAfter("://").substringBefore('#')
            val authority = body.substringBefore('?').substringBefore('/')
            val user = decode(authority.substringBeforeLast('@', ""))
            val address = authority.substringAfterLast('@')
            val host = if (address.startsWith("[")) address.substringBefore(']').drop(1) else address.substringBeforeLast(':')
            val port = (if (address.startsWith("[")) address.substringAfter("]:", "") else address.substringAfterLast(':', ""))
                .takeWhile { it.isDigit() }.toIntOrNull()
            if (host.isBlank() || port == null || port !in 1..65535) return null
            val name = decode(link.substringAfter('#', "")).trim().ifEmpty { "$host:$port" }
            val params = body.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            return when (scheme) {
                "vless" -> if (user.isBlank()) null else VlessNode(name, host, port, user, params)
                "hysteria2", "hy2" -> HysteriaNode(name, host, port, user, params)
                else -> null
            }
        }

        // '+' stays a plus: share links percent-encode spaces.
        private fun decode(text: String): String =
            runCatching { URLDecoder.decode(text.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(text)
    }
}

/** A VLESS server; [id] is the user's UUID. */
data class VlessNode(
    override val name: String,
    override val host: String,
    override val port: Int,
    val id: String,
    override val params: Map<String, String> = emptyMap(),
) : ProxyNode {
    override val protocol: String get() = "vless"
}

/** A Hysteria2 server; [auth] is the password from the link's user part. */
data class HysteriaNode(
    override val name: String,
    override val host: String,
    override val port: Int,
    val auth: String,
    override val params: Map<String, String> = emptyMap(),
) : ProxyNode {
    override val protocol: String get() = "hysteria2"
}
