/*
 * Checks two transforms on a config JSON string built by V2rayConfigFactory. bindOutbounds sets
 * streamSettings.sockopt.interface on each outbound, and withOutboundStats adds traffic counting
 * to the policy. Each is checked to change only its own part and to give the same result when
 * applied twice. The stats transform must also match what the factory builds with outboundStats =
 * true.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.domain.RoutingMode.ONLY_BLOCKED
import com.example.vpnservice.domain.V2rayConfigFactory
import com.example.vpnservice.domain.VlessNode
import com.example.vpnservice.domain.atPath
import com.example.vpnservice.domain.configJson
import com.example.vpnservice.domain.outboundTags
import kotlinx.serialization.json.JsonArray
import kotlin.test.Test
import kotlin.test.assertEquals

class OutboundConfigTest {
    private val factory = V2rayConfigFactory()
    private val node = VlessNode("NL", "vpn.example.net", 443, "uuid", mapOf("security" to "tls"))

    @Test
    fun `every outbound is bound to the interface, keeping its own settings`() {
        // ONLY_BLOCKED with one ads category yields three outbounds: proxy, direct and block.
        val config = factory.buildConfig(node, ONLY_BLOCKED, setOf("geosite-category-ads"), 10808)
        val bound = bindOutbounds(config, "Ethernet 2")
        val parsed = configJson(bound)
        assertEquals(listOf("proxy", "direct", "block"), outboundTags(parsed))
        assertEquals(List(3) { "Ethernet 2" }, (parsed["outbounds"] as JsonArray).map { it.atPath("streamSettings", "sockopt", "interface") })
        // The proxy outbound's existing tls setting stays beside the added sockopt.
        assertEquals("tls", parsed.atPath("outbounds", 0, "streamSettings", "security"))
        // Removing outbounds from both sides shows the rest of the config is untouched.
        assertEquals(configJson(config) - "outbounds", parsed - "outbounds")
        // Binding twice to the same name changes nothing.
        assertEquals(parsed, configJson(bindOutbounds(bound, "Ethernet 2")))
        // Binding an already bound config to a new name gives the same result as binding the plain
        // one.
        assertEquals(configJson(bindOutbounds(config, "wlan0")), configJson(bindOutbounds(bound, "wlan0")))
    }

    @Test
    fun `stats are added once, as the factory adds them, keeping the rest of the policy`() {
        val plain = factory.buildConfig(node, ONLY_BLOCKED, emptySet(), 10808)
        val counted = configJson(withOutboundStats(plain))
        assertEquals(configJson(factory.buildConfig(node, ONLY_BLOCKED, emptySet(), 10808, outboundStats = true)), counted)
        // Adding stats to a config that already has them changes nothing.
        assertEquals(counted, configJson(withOutboundStats(counted.toString())))
        // A policy that already exists keeps handshake 4 and statsInboundUplink, and
        // statsOutboundDownlink is added beside them.
        val merged = configJson(withOutboundStats("""{"policy":{"levels":{"0":{"handshake":4}},"system":{"statsInboundUplink":true}}}"""))
        assertEquals(listOf("4", "true", "true"),
            listOf(merged.atPath("policy", "levels", "0", "handshake"), merged.atPath("policy", "system", "statsInboundUplink"),
                merged.atPath("policy", "system", "statsOutboundDownlink")))
    }
}
