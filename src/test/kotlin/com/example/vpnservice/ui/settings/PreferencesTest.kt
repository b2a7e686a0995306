/*
 * Checks how ServerListSettings seeds its two server-list switches from the app's install times,
 * and how DebugSettings clamps and restores avatar brightness, using the store that
 * MemorySettings.use returns. Each test first selects the "app_settings" store. It then calls
 * init() so the settings object reads what is stored, and checks both the exposed values and the
 * stored keys.
 */
package com.example.vpnservice.ui.settings

import com.example.vpnservice.ui.platform.InstallTimes
import com.example.vpnservice.ui.platform.MemorySettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PreferencesTest {
    /**
     * Selects the "app_settings" store, then registers times as the install-times supplier before
     * any init() runs. Taking a lambda lets a test make the lookup throw.
     */
    private fun seed(times: () -> InstallTimes) = MemorySettings.use("app_settings").also {
        MemorySettings.appInfo(times = times)
    }

    @Test
    fun `a fresh install turns quick auto-select and ignore-recommended on and stores them`() {
        // Times 8_000 apart count as a fresh install, so both switches are turned on and written
        // to the store.
        val prefs = seed { InstallTimes(1_000, 9_000) }
        ServerListSettings.init()
        assertTrue(ServerListSettings.quickAutoSelect.value && ServerListSettings.ignoreRecommended.value)
        assertTrue(prefs.getBoolean("quick_auto_select", false) && prefs.getBoolean("pick_ignores_recommended", false))
    }

    @Test
    fun `an update stores off, unknown times store nothing, a stored value is never reseeded`() {
        // Times 10_001 apart count as an update, so both switches are stored as false rather than
        // left unset.
        var prefs = seed { InstallTimes(0, 10_001) }
        ServerListSettings.init()
        assertFalse(ServerListSettings.quickAutoSelect.value)
        assertEquals(false, prefs.getBooleanOrNull("pick_ignores_recommended"))

        // A supplier that throws means the install times cannot be read: both switches stay off
        // and neither key is written.
        prefs = seed { error("install times unavailable") }
        ServerListSettings.init()
        assertFalse(ServerListSettings.ignoreRecommended.value)
        assertFalse(prefs.hasKey("quick_auto_select") || prefs.hasKey("pick_ignores_recommended"))

        prefs = seed { InstallTimes(9_000, 1_000) }
        // Only quick_auto_select is stored beforehand, so init keeps its false while the unset
        // pick_ignores_recommended is seeded on.
        prefs.putBoolean("quick_auto_select", false)
        ServerListSettings.init()
        assertFalse(ServerListSettings.quickAutoSelect.value)
        assertTrue(ServerListSettings.ignoreRecommended.value)
    }

    @Test
    fun `avatar brightness is clamped to 0 to 1 and restored`() {
        MemorySettings.use("app_settings")
        // A value above 1 is clamped to 1.
        DebugSettings.setAvatarBrightness(1.7f)
        assertEquals(1f, DebugSettings.avatarBrightness.value)
        DebugSettings.setAvatarBrightness(-0.2f)
        DebugSettings.setAvatarBrightness(0.3f)
        // The last call wins: after 0.3, the final -0.2 is clamped to 0, and init reads that 0
        // back from the store.
        DebugSettings.setAvatarBrightness(-0.2f)
        DebugSettings.init()
        assertEquals(0f, DebugSettings.avatarBrightness.value)
    }
}
