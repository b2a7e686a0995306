package com.example.vpnservice.ui.native_

import com.example.vpnservice.StandIns
import com.example.vpnservice.geodata.SmartRoutingSetupState
import com.example.vpnservice.geodata.WindowsSmartRouting
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.desktopSettingsFactory
import com.example.vpnservice.update.Changelog
import com.example.vpnservice.vpn.VpnPlatform
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsSettings
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class StartTest {
    @Test
    fun `main loads the settings, starts the services and reports a new version name as an update that keeps full tunnel`() {
        val install = desktopSettingsFactory().create("install")
        install.putLong("first_launch_ms", 1_000)
        install.putString("version", "0.9-old")
        desktopSettingsFactory().create("windows_settings").putInt("proxy_port", 2345)
        val geoFilters = desktopSettingsFactory().create("geo_filters").apply { clear() } // saved before this check
        desktopSettingsFactory().create("device").remove("hello_sent_at") // a hello is due
        System.setProperty("app.version", "9.0-start-test")
        System.setProperty("app.updateBase", StandIns.backend)
        val before = System.currentTimeMillis()
        thread(isDaemon = true) { main() }

        assertTrue(StandIns.await { StandIns.requests("/api/app/hello").isNotEmpty() }, "no hello")
        assertTrue(StandIns.await { StandIns.requests("/api/app/windows/latest").isNotEmpty() }, "no update check")
        assertEquals(2345, WindowsSettings.proxyPort.value)
        assertSame(WindowsConnection, VpnPlatform.current)
        assertEquals("windows", Changelog.platform)

        val times = AppInfo.installTimes()!!
        assertEquals(1_000, times.firstInstallMs)
        // The changed version makes startup record now as the last update while keeping the first
        // launch time, and save the new version.
        assertTrue(times.lastUpdateMs in before..System.currentTimeMillis())
        assertEquals(times.lastUpdateMs, install.getLong("last_update_ms", 0))
        assertEquals("9.0-start-test", install.getStringOrNull("version"))
        // Kept for the process: a later call gives the same times.
        assertEquals(times, AppInfo.installTimes())
        // An update from a version that saved no routing choice keeps full tunnel.
        assertEquals(false, geoFilters.getBooleanOrNull("routing_enabled"))
        // The old version saved no routing choice, so routing is written as off and the install
        // check is marked done.
        assertEquals(true, geoFilters.getBooleanOrNull("install_checked"))
        assertEquals(SmartRoutingSetupState.Idle, WindowsSmartRouting.state.value)
    }
}
