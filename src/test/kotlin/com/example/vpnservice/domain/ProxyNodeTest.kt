/*
 * Tests ProxyNode.parseLinks, which turns subscription text into VlessNode and HysteriaNode
 * values, one per usable line and skipping the rest. It also tests ServerKey.from, which gives
 * each parsed server a key.
 */
package com.example.vpnservice.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ProxyNodeTest {
    @Test
    fun `share links become servers named by their fragment`() {
        // The third line has leading spaces, an upper-case "HY2" scheme and no fragment. It still
        // parses, and its name defaults to "host:port".
        val text = """
            vless://0f1e-uuid@vpn.example.net:443?security=reality&sni=www.example.com&type=grpc#%F0%9F%87%B3%F0%9F%87%B1%20Amsterdam
            hysteria2://pa%2Bss+w@[2001:db8::1]:8443,9000-9100/?obfs=salamander&obfs-password=o%26p&insecure=1#HY+2
              HY2://secret@hy.example.net:443
        """.trimIndent()
        assertEquals(
            listOf(
                VlessNode("\uD83C\uDDF3\uD83C\uDDF1 Amsterdam", "vpn.example.net", 443, "0f1e-uuid",
                    mapOf("security" to "reality", "sni" to "www.example.com", "type" to "grpc")),
                HysteriaNode("HY+2", "2001:db8::1", 8443, "pa+ss+w",
                    mapOf("obfs" to "salamander", "obfs-password" to "o&p", "insecure" to "1")),
                HysteriaNode("hy.example.net:443", "hy.example.net", 443, "secret"),
            ),
            ProxyNode.parseLinks(text),
        )
    }

    @Test
    fun `lines that are no usable link are skipped`() {
        // Skipped lines: blank lines, a comment, unsupported schemes, an empty id, a missing port
        // (by name, IPv6 or IPv4), port 0 or above 65535, and an empty host.
        val bad = listOf(
            "", "# servers", "https://example.com/sub", "ss://YWVz@host.example:8388#ss", "vmess://eyJ2IjoiMiJ9",
            "vless://@host.example:443#no-id", "vless://id@host.example#no-port", "vless://id@[2001:db8::1]#v6-no-port",
            "vless://0f1e-uuid@127.0.0.2#NoPort", "hysteria2://secret@10.1.2.3#X",
            "vless://id@host.example:0#zero", "vless://id@host.example:70000#big", "hysteria2://pw@:443#no-host",
        )
        // Lines are joined with CRLF, so a trailing '\r' must not make any of them usable.
        assertEquals(emptyList(), ProxyNode.parseLinks(bad.joinToString("\r\n")))
    }

    @Test
    fun `keys stay across a refresh, differ per server and hold no separator`() {
        val links = listOf(
            "vless://id@a.example:443?sni=x.example#NL", "hysteria2://pw@a.example:443#NL",
            "vless://id@a.example:8443#NL", "vless://id@a.example:443#DE", "vless://id@a.example:443#A%1FB",
        )
        // The five links differ only in protocol, port, name, or a control character in the name.
        // Each pair still gets distinct keys.
        val keys = ProxyNode.parseLinks(links.joinToString("\n")).map(ServerKey::from)
        assertEquals(links.size, keys.toSet().size)
        // Changing a query value such as sni leaves every key the same.
        val refreshed = ProxyNode.parseLinks(links.joinToString("\n").replace("sni=x.example", "sni=y.example"))
        assertEquals(keys, refreshed.map(ServerKey::from))
        // '%1F' in the last name decodes to that character, yet no key contains it.
        assertFalse(keys.any { '\u001F' in it })
    }
}
