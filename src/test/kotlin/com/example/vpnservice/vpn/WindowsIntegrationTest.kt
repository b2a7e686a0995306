/*
 * Tests the helpers behind the Windows integration. These split system proxy strings and PAC URLs
 * into Endpoint values, decode binary connection-settings blobs, build per-app routing requests
 * for the helper and judge firewall reports. Each test passes hand-built input straight to the
 * parser or builder and compares the result. Only the routing test touches state, through
 * MemorySettings and the saved WindowsAppRouting config, and it resets that config at the end.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.routing.AppRoutingConfig
import com.example.vpnservice.routing.AppRoutingMode
import com.example.vpnservice.ui.platform.MemorySettings
import com.example.vpnservice.vpn.WindowsProxySettings.Endpoint
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class WindowsIntegrationTest {
    @Test
    fun `proxy server values split into distinct endpoints`() {
        // Entries for different schemes that name the same host and port collapse into one
        // endpoint.
        assertEquals(listOf(Endpoint("proxy", 8080)), WindowsProxySettings.endpoints("http=proxy:8080;https=proxy:8080"))
        assertEquals(
            listOf(Endpoint("127.0.0.1", 1080), Endpoint("10.0.0.1", 3128), Endpoint("[::1]", null),
                Endpoint("[::1]", 8080), Endpoint("host", null), Endpoint("big", null)),
            WindowsProxySettings.endpoints("socks=127.0.0.1:1080 http://10.0.0.1:3128/;[::1] [::1]:8080 host: big:99999999999"),
        )
        // local depends on the host alone, whatever its case and whatever the port.
        assertTrue(Endpoint("[::1]", 8080).local && Endpoint("LocalHost", null).local)
        assertFalse(Endpoint("10.0.0.1", 80).local)
        assertEquals("host:80", Endpoint("host", 80).toString())
        // Input made only of separators yields no endpoints.
        assertEquals(emptyList(), WindowsProxySettings.endpoints(" ; "))
    }

    @Test
    fun `a PAC address gets the scheme's default port`() {
        // With no port in the URL, https gets 443 and http gets 80; the scheme matches in any
        // case.
        assertEquals(Endpoint("pac.corp", 443), WindowsProxySettings.pacEndpoint("https://pac.corp/proxy.pac"))
        assertEquals(Endpoint("127.0.0.1", 8080), WindowsProxySettings.pacEndpoint("HTTPS://127.0.0.1:8080/x.pac"))
        assertEquals(Endpoint("pac.corp", 80), WindowsProxySettings.pacEndpoint("http://pac.corp"))
        // Schemes other than http and https, and hosts that do not parse, give null.
        assertNull(WindowsProxySettings.pacEndpoint("file:///C:/x.pac"))
        assertNull(WindowsProxySettings.pacEndpoint("http://bad host/"))
    }

    /**
     * Writes a little-endian header of 70, 3 and the flags, then each string as a four-byte length
     * followed by its bytes. Null strings become empty, and length, when set, replaces every
     * written length.
     */
    private fun blob(flags: Int, vararg strings: String?, length: Int? = null): ByteArray {
        val b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putInt(70).putInt(3).putInt(flags)
        strings.forEach { s -> val bytes = s.orEmpty().toByteArray(); b.putInt(length ?: bytes.size).put(bytes) }
        // Trims the buffer to the bytes actually written.
        return b.array().copyOf(b.position())
    }

    @Test
    fun `connection settings blobs are parsed and bad ones give nothing`() {
        // Flag bits 0x2, 0x4 and 0x8 give proxy, pacOn and autoDetect, and the trailing NUL is not
        // kept in the server string.
        val c = WindowsProxySettings.parseConnection(blob(0x2 or 0x4 or 0x8, "127.0.0.1:1984\u0000", "<local>", "http://p/x.pac"))!!
        assertTrue(c.proxy && c.pacOn && c.autoDetect)
        assertEquals("127.0.0.1:1984" to "http://p/x.pac", c.server to c.pac)
        // 0x1 on its own sets none of the three flags, and a blob with no strings has a null
        // server.
        val direct = WindowsProxySettings.parseConnection(blob(0x1))!!
        assertFalse(direct.proxy || direct.pacOn || direct.autoDetect)
        assertNull(direct.server)
        // A length past the end drops the strings, not the flags.
        val broken = WindowsProxySettings.parseConnection(blob(0x2, "abc", length = 500))!!
        assertTrue(broken.proxy)
        assertEquals(null to null, broken.server to broken.pac)
        // Eleven bytes cannot hold the twelve-byte header, so parsing gives null.
        assertNull(WindowsProxySettings.parseConnection(ByteArray(11)))
    }

    @Test
    fun `per-app routing is stored and sent to the helper as bare process names`() {
        MemorySettings.use()
        val allow = AppRoutingConfig(AppRoutingMode.ALLOW_LIST, setOf("C:/Apps/Foo.exe", "Foo", "Bar.EXE", "Baz.Exe"))
        // Saving allow, then the default, then allow again shows that the last save is what init
        // reloads.
        WindowsAppRouting.save(allow)
        WindowsAppRouting.save(AppRoutingConfig())
        WindowsAppRouting.save(allow)
        WindowsAppRouting.init()
        assertEquals(allow, WindowsAppRouting.load())
        // The app's own process name, in the form processName produces.
        val own = ProcessHandle.current().info().command().get().let(WindowsAppRouting::processName)
        // A null interface is sent as an empty string.
        val request = WindowsAppRouting.helperRequest(null)
        assertEquals("", request["iface"]!!.jsonPrimitive.content)
        assertEquals("only", request["appMode"]!!.jsonPrimitive.content)
        // In allow mode the app's own process is added; the path and the bare name of Foo become
        // one entry, and the list comes back sorted.
        assertEquals(listOf("Bar", "Baz.Exe", "Foo", own).sorted(), request["apps"]!!.jsonArray.map { it.jsonPrimitive.content })
        // Disallow mode is sent as bypass and does not add the app's own process.
        val bypass = WindowsAppRouting.helperRequest("eth0", allow.copy(mode = AppRoutingMode.DISALLOW_LIST))
        assertEquals("bypass", bypass["appMode"]!!.jsonPrimitive.content)
        assertEquals(listOf("Bar", "Baz.Exe", "Foo"), bypass["apps"]!!.jsonArray.map { it.jsonPrimitive.content })
        // The default config turns per-app routing off.
        assertEquals("off", WindowsAppRouting.helperRequest("eth0", AppRoutingConfig())["appMode"]!!.jsonPrimitive.content)
        // Resets the stored config so later tests start from the default.
        WindowsAppRouting.save(AppRoutingConfig())
    }

    @Test
    fun `firewall report rules`() {
        val blockedOut = WindowsFirewall.Program("Core", "C:\\App\\Core.exe", true, false, false)
        val noAllow = WindowsFirewall.Program("App", "C:\\App\\App.exe", false, false, false)
        val allowed = WindowsFirewall.Program("Box", "C:\\App\\box.exe", false, false, true)
        val programs = listOf(blockedOut, noAllow, allowed)
        fun report(enabled: Boolean, blockedIn: List<String>, p: List<WindowsFirewall.Program> = programs) =
            WindowsFirewall.Report(enabled, blockedIn, p, emptyList())
        // With no blocked inbound profiles only Core counts as blocking. Once any profile name is
        // listed, App, which lacks an outbound allow, counts as well, while Box, which has one,
        // does not.
        assertEquals(listOf(blockedOut), report(true, emptyList()).blocking)
        assertEquals(listOf(blockedOut, noAllow), report(true, listOf("общедоступная сеть")).blocking)
        // Core's rule makes an enabled firewall need a fix, while a disabled one needs none
        // whatever profiles are listed.
        assertTrue(report(true, emptyList()).needsFix)
        assertFalse(report(false, listOf("x")).needsFix)
        // An inbound Block rule alone needs a fix but blocks nothing outbound.
        val inbound = report(true, emptyList(), listOf(noAllow.copy(blockedIn = true), allowed))
        assertTrue(inbound.needsFix && inbound.blocking.isEmpty())
        // Without Core's rule and without an inbound block, nothing needs fixing.
        assertFalse(report(true, emptyList(), listOf(noAllow, allowed)).needsFix)
        // The signature ignores path case and changes with any finding.
        val base = report(true, listOf("a")).signature
        assertEquals(base, report(true, listOf("a"), programs.map { it.copy(path = it.path.uppercase()) }).signature)
        assertNotEquals(base, report(true, listOf("b")).signature)
        // Giving App an outbound allow changes a finding, so the signature differs.
        assertNotEquals(base, report(true, listOf("a"), listOf(blockedOut, noAllow.copy(allowedOut = true), allowed)).signature)
    }
}
