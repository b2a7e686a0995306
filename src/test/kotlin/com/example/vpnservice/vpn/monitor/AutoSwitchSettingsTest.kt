/*
 * Checks that AutoSwitchSettings clamps the rotation interval into 5 to 3600 seconds while keeping
 * in-range values and the enabled flag.
 */
package com.example.vpnservice.vpn.monitor

import com.example.vpnservice.ui.platform.MemorySettings
import kotlin.test.Test
import kotlin.test.assertEquals

class AutoSwitchSettingsTest {
    @Test
    fun `the rotation interval is clamped to 5 to 3600 seconds`() {
        MemorySettings.use()
        AutoSwitchSettings.setRotationEnabled(true)
        // 2 is raised to the minimum of 5, and below, 7200 is cut to 3600.
        AutoSwitchSettings.setRotationInterval(2)
        assertEquals(AutoSwitchSettings.Rotation(true, 5), AutoSwitchSettings.rotation.value)
        AutoSwitchSettings.setRotationInterval(7200)
        assertEquals(3600, AutoSwitchSettings.rotation.value.intervalSec)
        AutoSwitchSettings.setRotationInterval(60)
        assertEquals(60, AutoSwitchSettings.rotation.value.intervalSec)
    }
}
