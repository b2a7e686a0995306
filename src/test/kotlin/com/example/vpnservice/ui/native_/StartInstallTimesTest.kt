package com.example.vpnservice.ui.native_

import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.desktopSettingsFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue

class StartInstallTimesTest {
    @Test
    fun `the start reports a new version name as an update after the stored first launch`() {
        val install = desktopSettingsFactory().create("install")
        install.putLong("first_launch_ms", 1_000)
        install.putString("version", "0.9-old")
        val before = System.currentTimeMillis()
        // The backend is a closed local port: nothing leaves this machine.
        startWindowsApp("9.0-start-test", 90, false, "http://127.0.0.1:9")
        assumeTrue(AppInfo.versionName == "9.0-start-test", "another test started the app first")
        val times = AppInfo.installTimes()!!
        assertEquals(1_000, times.firstInstallMs)
        assertTrue(times.lastUpdateMs in before..System.currentTimeMillis())
        assertEquals(times.lastUpdateMs, install.getLong("last_update_ms", 0))
        assertEquals("9.0-start-test", install.getStringOrNull("version"))
        // Kept for the process: a later call gives the same times.
        assertEquals(times, AppInfo.installTimes())
    }
}
