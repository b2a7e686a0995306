/*
 * Checks that WindowsSettings saves the connection mode, proxy port and TUN engine to the
 * "windows_settings" store and that init reads them back. Out-of-range or unknown stored values
 * fall back to defaults.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.MemorySettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowsSettingsTest {
    @Test
    fun `mode, port and engine persist and come back on the next start`() {
        // use returns the in-memory store, so the test can read and plant raw keys.
        val prefs = MemorySettings.use("windows_settings")
        WindowsSettings.init()
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
        WindowsSettings.setProxyPort(2080)
        WindowsSettings.setTunSingBox(true)
        // A second init reads the values back, as the next start would.
        WindowsSettings.init()
        assertEquals(WindowsConnectionMode.Proxy, WindowsSettings.mode.value)
        assertEquals(2080, WindowsSettings.proxyPort.value)
        assertTrue(WindowsSettings.tunSingBox.value)
        // The engine choice is stored as the string singbox.
        assertEquals("singbox", prefs.getStringOrNull("tun_engine"))
    }

    @Test
    fun `ports outside 1024 to 65535 are refused and stored junk falls back`() {
        val prefs = MemorySettings.use("windows_settings")
        assertFalse(WindowsSettings.isValidPort(1023) || WindowsSettings.isValidPort(65536))
        assertTrue(WindowsSettings.isValidPort(1024) && WindowsSettings.isValidPort(65535))
        WindowsSettings.init()
        // A port below 1024 is refused: the value stays at the default and no key is written.
        WindowsSettings.setProxyPort(80)
        assertEquals(WindowsSettings.DEFAULT_PROXY_PORT, WindowsSettings.proxyPort.value)
        assertFalse(prefs.hasKey("proxy_port"))
        // Planted junk: a port above 65535, an unknown mode name and an engine name in the wrong
        // case.
        prefs.putInt("proxy_port", 70_000)
        prefs.putString("connection_mode", "Bridge")
        prefs.putString("tun_engine", "SINGBOX")
        WindowsSettings.init()
        assertEquals(WindowsSettings.DEFAULT_PROXY_PORT, WindowsSettings.proxyPort.value)
        // Unknown values fall back to Tunnel mode, and tunSingBox stays off because the engine
        // name matches only in its exact case.
        assertEquals(WindowsConnectionMode.Tunnel, WindowsSettings.mode.value)
        assertFalse(WindowsSettings.tunSingBox.value)
    }
}
