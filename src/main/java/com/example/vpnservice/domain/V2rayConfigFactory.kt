package com.example.vpnservice.domain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Core configs (xray-style JSON) for a server: a socks inbound on 127.0.0.1:port, which answers
 * HTTP proxy requests as well, then the outbounds `proxy` (the server, the default route),
 * `direct` and, when a blocking filter is on, `block`.
 */
class V2rayConfigFactory {

    /**
     * The config with routing by [mode] and the filters of [enabledFilterIds] (ids not in the
     * catalog are ignored). ONLY_BLOCKED without a proxied filter sends everything through the
     * server: then no rule and no geodata reference is written, so the geodata files need not exist.
     * [includeServerDomains] sends the server's own host directly and resolves it locally.
     */
    fun buildConfig(
        node: ProxyNode,
        mode: RoutingMode,
        enabledFilterIds: Set<String>,
        port: Int,
        allowInsecure: Boolean = false,
        includeServerDomains: Boolean = true,
        outboundStats: Boolean = false,
    ): String {
        val (blocked, proxied) = RoutingFilterCatalog.filters
            .filter { it.id in enabledFilterIds }
            .partition { it.action == RoutingFilter.Action.BLOCK }
        val rules = buildList {
            addAll(rules(blocked, BLOCK))
            if (mode == RoutingMode.ALL_EXCEPT_RU) {
                // The proxied lists go first, so a blocked service stays proxied on a Russian address.
                addAll(rules(proxied, PROXY))
                add(rule("domain", listOf("geosite:private", "geosite:ru-available-only-inside", "domain:ru", "domain:su", "domain:xn--p1ai"), DIRECT))
                add(rule("ip", listOf("geoip:private", "geoip:ru"), DIRECT))
            } else if (proxied.isNotEmpty()) {
                add(rule("ip", listOf("geoip:private"), DIRECT))
                addAll(rules(proxied, PROXY))
                add(buildJsonObject { put("type", "field"); put("network", "tcp,udp"); put("outboundTag", DIRECT) })
            }
        }
        val hostIsIp = ':' in node.host || node.host.all { it.isDigit() || it == '.' }
        val config = buildJsonObject {
            putJsonArray("inbounds") { add(inbound(port, sniffing = true)) }
            putJsonArray("outbounds") {
                add(proxyOutbound(node, allowInsecure))
                addJsonObject { put("tag", DIRECT); put("protocol", "freedom") }
                if (blocked.isNotEmpty()) addJsonObject { put("tag", BLOCK); put("protocol", "blackhole") }
            }
            if (rules.isNotEmpty()) {
                putJsonObject("dns") {
                    putJsonArray("servers") {
                        if (includeServerDomains && !hostIsIp) addJsonObject {
                            put("address", "localhost")
                            putJsonArray("domains") { add("full:${node.host}") }
                        }
                        add("https://1.1.1.1/dns-query")
                        // The system resolver would loop back into the tunnel, so tunnel configs go without it.
                        if (includeServerDomains) add("localhost")
                    }
                }
                putJsonObject("routing") {
                    put("domainStrategy", "IPIfNonMatch")
                    putJsonArray("rules") {
                        if (includeServerDomains) add(rule(if (hostIsIp) "ip" else "domain", listOf(if (hostIsIp) node.host else "full:${node.host}"), DIRECT))
                        rules.forEach { add(it) }
                    }
                }
            }
        }
        return (if (outboundStats) config.withStats() else config).toString()
    }

    /**
     * A config with no routing: everything through [node]. [tunnelMode] makes it fit to serve the
     * tunnel: the inbound then sniffs destinations of traffic that arrives as bare addresses.
     */
    fun buildTestConfig(
        node: ProxyNode,
        port: Int,
        allowInsecure: Boolean = false,
        tunnelMode: Boolean = false,
    ): String = buildJsonObject {
        putJsonArray("inbounds") { add(inbound(port, sniffing = tunnelMode)) }
        putJsonArray("outbounds") {
            add(proxyOutbound(node, allowInsecure))
            addJsonObject { put("tag", DIRECT); put("protocol", "freedom") }
        }
    }.toString()

    private fun inbound(port: Int, sniffing: Boolean) = buildJsonObject {
        put("tag", "socks-in")
        put("listen", "127.0.0.1")
        put("port", port)
        put("protocol", "socks")
        putJsonObject("settings") { put("udp", true) }
        if (sniffing) putJsonObject("sniffing") {
            put("enabled", true)
            putJsonArray("destOverride") { add("http"); add("tls"); add("quic") }
        }
    }

    private fun proxyOutbound(node: ProxyNode, allowInsecure: Boolean) = buildJsonObject {
        val p = node.params
        val insecure = allowInsecure || p["allowInsecure"] in TRUE || p["insecure"] in TRUE
        put("tag", PROXY)
        // Xray names the Hysteria2 outbound "hysteria" (version 2 in its settings).
        put("protocol", if (node is HysteriaNode) "hysteria" else node.protocol)
        when (node) {
            is VlessNode -> {
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        addJsonObject {
                            put("address", node.host)
                            put("port", node.port)
                            putJsonArray("users") {
                                addJsonObject {
                                    put("id", node.id)
                                    put("encryption", p["encryption"] ?: "none")
                                    p["flow"]?.takeIf { it.isNotBlank() }?.let { put("flow", it) }
                                }
                            }
                        }
                    }
                }
                val network = p["type"] ?: "tcp"
                val security = p["security"] ?: "none"
                putJsonObject("streamSettings") {
                    put("network", network)
                    put("security", security)
                    when (security) {
                        "tls" -> putJsonObject("tlsSettings") { tls(node, insecure, alpn = null) }
                        "reality" -> putJsonObject("realitySettings") {
                            put("serverName", p["sni"] ?: node.host)
                            put("fingerprint", p["fp"] ?: "chrome")
                            put("publicKey", p["pbk"].orEmpty())
                            put("shortId", p["sid"].orEmpty())
                            p["spx"]?.let { put("spiderX", it) }
                        }
                    }
                    when (network) {
                        "grpc" -> putJsonObject("grpcSettings") {
                            put("serviceName", p["serviceName"].orEmpty())
                            put("multiMode", p["mode"] == "multi")
                        }
                        "ws", "httpupgrade", "xhttp" -> putJsonObject("${network}Settings") {
                            put("path", p["path"] ?: "/")
                            p["host"]?.let { put("host", it) }
                            if (network == "xhttp") p["mode"]?.let { put("mode", it) }
                        }
                    }
                }
            }
            is HysteriaNode -> {
                putJsonObject("settings") {
                    put("version", 2)
                    put("address", node.host)
                    put("port", node.port)
                }
                putJsonObject("streamSettings") {
                    put("network", "hysteria")
                    put("security", "tls")
                    putJsonObject("tlsSettings") { tls(node, insecure, alpn = "h3") }
                    putJsonObject("hysteriaSettings") {
                        put("version", 2)
                        put("auth", node.auth)
                    }
                }
            }
        }
    }

    private fun JsonObjectBuilder.tls(node: ProxyNode, insecure: Boolean, alpn: String?) {
        put("serverName", node.params["sni"] ?: node.host)
        node.params["fp"]?.let { put("fingerprint", it) }
        (node.params["alpn"] ?: alpn)?.let { list -> putJsonArray("alpn") { list.split(',').forEach { add(it.trim()) } } }
        put("allowInsecure", insecure)
    }

    private fun rules(filters: List<RoutingFilter>, tag: String): List<JsonObject> =
        filters.groupBy { it.type }.map { (type, group) ->
            rule(if (type == RoutingFilterType.GEOIP) "ip" else "domain", group.map { it.matcher }, tag)
        }

    private fun rule(field: String, matchers: List<String>, tag: String) = buildJsonObject {
        put("type", "field")
        put(field, buildJsonArray { matchers.forEach { add(it) } })
        put("outboundTag", tag)
    }

    private companion object {
        const val PROXY = "proxy"
        const val DIRECT = "direct"
        const val BLOCK = "block"
        val TRUE = setOf("1", "true")
    }
}

/** The config with the outbounds' traffic counters on: `stats` and the policy that fills it. */
internal fun JsonObject.withStats(): JsonObject =
    withPath(listOf("stats"), this["stats"] as? JsonObject ?: JsonObject(emptyMap()))
        .withPath(listOf("policy", "system", "statsOutboundUplink"), JsonPrimitive(true))
        .withPath(listOf("policy", "system", "statsOutboundDownlink"), JsonPrimitive(true))

/** A copy with [value] at [path], the objects on the way created as needed and their other keys kept. */
internal fun JsonObject.withPath(path: List<String>, value: JsonElement): JsonObject {
    val key = path.first()
    val inner = if (path.size == 1) value
        else (this[key] as? JsonObject ?: JsonObject(emptyMap())).withPath(path.drop(1), value)
    return JsonObject(this + (key to inner))
}
