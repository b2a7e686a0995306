/*
 * Tests V2rayConfigFactory by parsing the JSON it builds and reading values by path.
 * buildTestConfig gives a single SOCKS inbound with a proxy and a direct outbound. buildConfig
 * adds routing rules, DNS, a block outbound and stats, depending on the RoutingMode, the enabled
 * RoutingFilterCatalog ids, and the includeServerDomains and outboundStats flags. The last group
 * of tests checks that the proxy outbound carries each link's transport and TLS values. Every
 * geoip and geosite code in any config must be in GeoDatTrimmer's kept lists, or the trimmed
 * geodata would lack it.
 */
package com.example.vpnservice.domain

import com.example.vpnservice.domain.RoutingMode.ALL_EXCEPT_RU
import com.example.vpnservice.domain.RoutingMode.ONLY_BLOCKED
import com.example.vpnservice.geodata.GeoDatTrimmer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Reads [path] (keys and array indexes) in a config; a primitive comes back as its content. */
internal fun JsonElement.atPath(vararg path: Any): Any? {
    // An Int step indexes an array and any other step looks up an object key. A wrong type or a
    // missing key gives null from then on.
    val found = path.fold<Any, JsonElement?>(this) { e, k -> if (k is Int) (e as? JsonArray)?.getOrNull(k) else (e as? JsonObject)?.get(k) }
    // A primitive comes back as its text, so the port 10808 compares as "10808". Objects and
    // arrays come back as the element itself.
    return (found as? JsonPrimitive)?.content ?: found
}

internal fun configJson(config: String): JsonObject = Json.parseToJsonElement(config).jsonObject

/**
 * Tags in the order of the outbounds. The order matters because the first outbound is the default
 * route.
 */
internal fun outboundTags(config: JsonObject): List<String> = config["outbounds"]!!.jsonArray.map { it.atPath("tag") as String }

class V2rayConfigFactoryTest {
    private val factory = V2rayConfigFactory()
    private val node = VlessNode("NL", "vpn.example.net", 443, "uuid", mapOf("security" to "tls"))
    /**
     * A filter id that is not enabled by default, as the geodata test asserts.
     */
    private val ads = "geosite-category-ads"

    /**
     * Renders each rule as "matcher -> outboundTag". The matcher is the domain list, else the ip
     * list (both printed as JSON arrays), else the network text.
     */
    private fun rules(config: JsonObject): List<String> = (config.atPath("routing", "rules") as JsonArray).map {
        val r = it.jsonObject
        "${r["domain"] ?: r["ip"] ?: r["network"]!!.jsonPrimitive.content} -> ${r["outboundTag"]!!.jsonPrimitive.content}"
    }

    @Test
    fun `the test config is the socks inbound on the port and the server as default outbound`() {
        val config = configJson(factory.buildTestConfig(node, 10808))
        assertEquals(1, (config["inbounds"] as JsonArray).size)
        assertEquals(listOf("127.0.0.1", "10808", "socks"), listOf("listen", "port", "protocol").map { config.atPath("inbounds", 0, it) })
        assertEquals(listOf("proxy", "direct"), outboundTags(config))
        // No routing and no dns keys: the test config only listens and forwards.
        assertEquals(setOf("inbounds", "outbounds"), config.keys)
        assertNull(config.atPath("inbounds", 0, "sniffing"))
        // Sniffing appears only when tunnelMode is set.
        assertEquals("true", configJson(factory.buildTestConfig(node, 10808, tunnelMode = true)).atPath("inbounds", 0, "sniffing", "enabled"))
    }

    @Test
    fun `ONLY_BLOCKED without a proxied list is a full tunnel with no geodata reference`() {
        // An empty set and an id the catalog does not know both give the plain full-tunnel shape.
        for (ids in listOf(emptySet(), setOf("geosite-dropped-long-ago"))) {
            val text = factory.buildConfig(node, ONLY_BLOCKED, ids, 10808)
            val config = configJson(text)
            assertEquals(listOf("proxy", "direct"), outboundTags(config))
            assertEquals(setOf("inbounds", "outbounds"), config.keys)
            assertEquals("10808", config.atPath("inbounds", 0, "port"))
            // No geodata reference appears, so this config needs no geo files.
            assertFalse("geoip:" in text || "geosite:" in text, text)
        }
    }

    @Test
    fun `rules follow the mode, blocked lists first and the server's host direct`() {
        val ids = RoutingFilterCatalog.defaultEnabledIds() + ads
        val only = configJson(factory.buildConfig(node, ONLY_BLOCKED, ids, 10808))
        // The enabled ads filter brings the block outbound. The ALL_EXCEPT_RU case below, without
        // ads, has none.
        assertEquals(listOf("proxy", "direct", "block"), outboundTags(only))
        // Rules are matched top-down. The server's own host comes first, so its traffic goes
        // direct before any list can claim it. Ads are blocked, private addresses go direct,
        // blocked lists are proxied, and a tcp,udp catch-all sends the rest direct.
        assertEquals(
            listOf(
                """["full:vpn.example.net"] -> direct""", """["geosite:category-ads"] -> block""",
                """["geoip:private"] -> direct""", """["geosite:ru-blocked"] -> proxy""", """["geoip:ru-blocked"] -> proxy""",
                "tcp,udp -> direct",
            ),
            rules(only),
        )
        assertEquals("IPIfNonMatch", only.atPath("routing", "domainStrategy"))
        // The server host is resolved by the localhost resolver. Everything else uses
        // DNS-over-HTTPS, with localhost as the last fallback.
        assertEquals("""[{"address":"localhost","domains":["full:vpn.example.net"]},"https://1.1.1.1/dns-query","localhost"]""",
            only.atPath("dns", "servers").toString())

        // ALL_EXCEPT_RU has no catch-all. Blocked lists are proxied and Russian or private domains
        // and IPs go direct. Anything unmatched falls to the first outbound, the proxy.
        val smart = configJson(factory.buildConfig(node, ALL_EXCEPT_RU, RoutingFilterCatalog.defaultEnabledIds(), 10808))
        assertEquals(listOf("proxy", "direct"), outboundTags(smart))
        assertEquals(
            listOf(
                """["full:vpn.example.net"] -> direct""", """["geosite:ru-blocked"] -> proxy""", """["geoip:ru-blocked"] -> proxy""",
                """["geosite:private","geosite:ru-available-only-inside","domain:ru","domain:su","domain:xn--p1ai"] -> direct""",
                """["geoip:private","geoip:ru"] -> direct""",
            ),
            rules(smart),
        )
    }

    @Test
    fun `tunnel configs leave out the local resolver, and an IP host gets an ip rule`() {
        // includeServerDomains = false drops both the server-host rule and every localhost
        // resolver.
        val tunnel = configJson(factory.buildConfig(node, ALL_EXCEPT_RU, emptySet(), 10808, includeServerDomains = false))
        assertEquals("""["https://1.1.1.1/dns-query"]""", tunnel.atPath("dns", "servers").toString())
        assertFalse(rules(tunnel).any { "vpn.example.net" in it })

        val byIp = configJson(factory.buildConfig(node.copy(host = "127.0.0.1"), ALL_EXCEPT_RU, emptySet(), 10808))
        // An IP host becomes an ip rule, not a full: domain rule, and the DNS list gets no
        // domain-scoped entry.
        assertEquals("""["127.0.0.1"] -> direct""", rules(byIp).first())
        assertEquals("""["https://1.1.1.1/dns-query","localhost"]""", byIp.atPath("dns", "servers").toString())
    }

    @Test
    fun `every geodata code a config names is one the trimmer keeps`() {
        val ids = RoutingFilterCatalog.filters.map { it.id }
        assertTrue(ads in ids && ads !in RoutingFilterCatalog.defaultEnabledIds())
        // Each filter's matcher starts with its type name in lower case, e.g. "geosite:".
        assertTrue(RoutingFilterCatalog.filters.all { it.matcher.startsWith(it.type.name.lowercase() + ":") })
        // Every mode is tried with each filter alone and with all filters together.
        for (mode in RoutingMode.entries) for (enabled in ids.map { setOf(it) } + listOf(ids.toSet())) {
            val text = factory.buildConfig(node, mode, enabled, 10808)
            for (m in Regex("""(geoip|geosite):([\w-]+)""").findAll(text)) {
                val kept = if (m.groupValues[1] == "geoip") GeoDatTrimmer.GEOIP_CODES else GeoDatTrimmer.GEOSITE_CODES
                // Codes are upper-cased to compare with the trimmer's lists.
                assertTrue(m.groupValues[2].uppercase() in kept, "${m.value} in $mode $enabled")
            }
        }
    }

    @Test
    fun `stats are on only when asked`() {
        val on = configJson(factory.buildConfig(node, ONLY_BLOCKED, emptySet(), 10808, outboundStats = true))
        // Stats turns on an empty stats object plus uplink and downlink counting in policy.system.
        assertEquals("{}", on["stats"].toString())
        assertEquals(listOf("true", "true"), listOf("statsOutboundUplink", "statsOutboundDownlink").map { on.atPath("policy", "system", it) })
        val off = configJson(factory.buildConfig(node, ALL_EXCEPT_RU, emptySet(), 10808))
        // With stats off, neither the stats nor the policy key is present.
        assertNull(off["stats"] ?: off["policy"])
    }

    @Test
    fun `the proxy outbound carries the link's transport and TLS`() {
        // Outbound 0 is the proxy. allowInsecure is passed through to the test config.
        fun proxy(n: ProxyNode, insecure: Boolean = false) = configJson(factory.buildTestConfig(n, 10808, allowInsecure = insecure)).atPath("outbounds", 0) as JsonObject

        // sni maps to serverName, pbk to publicKey, sid to shortId and serviceName to
        // grpcSettings, and mode "multi" sets multiMode true.
        val reality = proxy(VlessNode("R", "r.example", 443, "uuid", mapOf("security" to "reality", "sni" to "cdn.example",
            "pbk" to "PK", "sid" to "ab", "flow" to "xtls-rprx-vision", "type" to "grpc", "serviceName" to "svc", "mode" to "multi")))
        assertEquals(
            listOf("vless", "r.example", "443", "uuid", "xtls-rprx-vision", "grpc", "cdn.example", "PK", "ab", "svc", "true"),
            listOf(reality.atPath("protocol"), reality.atPath("settings", "vnext", 0, "address"), reality.atPath("settings", "vnext", 0, "port"),
                reality.atPath("settings", "vnext", 0, "users", 0, "id"), reality.atPath("settings", "vnext", 0, "users", 0, "flow"),
                reality.atPath("streamSettings", "network"), reality.atPath("streamSettings", "realitySettings", "serverName"),
                reality.atPath("streamSettings", "realitySettings", "publicKey"), reality.atPath("streamSettings", "realitySettings", "shortId"),
                reality.atPath("streamSettings", "grpcSettings", "serviceName"), reality.atPath("streamSettings", "grpcSettings", "multiMode")),
        )

        // Without sni, serverName falls back to the host. The ws path defaults to "/", and
        // allowInsecure comes from the argument.
        val ws = proxy(VlessNode("W", "w.example", 443, "uuid", mapOf("security" to "tls", "type" to "ws", "host" to "h.example")), insecure = true)
        assertEquals(listOf("w.example", "true", "/", "h.example"),
            listOf("serverName", "allowInsecure").map { ws.atPath("streamSettings", "tlsSettings", it) } +
                listOf("path", "host").map { ws.atPath("streamSettings", "wsSettings", it) })

        // A Hysteria link becomes protocol "hysteria" version 2 with the password as auth. Its TLS
        // uses alpn h3, and the link's insecure=1 sets allowInsecure although the argument is
        // false.
        val hy = proxy(HysteriaNode("H", "h.example", 8443, "pw", mapOf("insecure" to "1")))
        assertEquals(listOf("hysteria", "2", "h.example", "8443", "hysteria", "pw"), listOf(hy.atPath("protocol"),
            hy.atPath("settings", "version"), hy.atPath("settings", "address"), hy.atPath("settings", "port"),
            hy.atPath("streamSettings", "network"), hy.atPath("streamSettings", "hysteriaSettings", "auth")))
        assertEquals("""{"serverName":"h.example","alpn":["h3"],"allowInsecure":true}""", hy.atPath("streamSettings", "tlsSettings").toString())
    }
}
