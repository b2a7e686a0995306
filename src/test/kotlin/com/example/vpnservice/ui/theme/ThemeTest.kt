package com.example.vpnservice.ui.theme

import com.example.vpnservice.ui.platform.MemorySettings
import com.materialkolor.hct.Hct
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ThemeTest {
    @Test
    fun `mode and palette persist and come back on the next start`() {
        MemorySettings.use("app_settings")
        ThemeSettings.set(ThemeMode.Dark)
        ThemeSettings.set(Palette.Violet)
        ThemeSettings.set(ThemeMode.Light) // the last choice wins
        ThemeSettings.init()
        assertEquals(ThemeMode.Light, ThemeSettings.mode.value)
        assertEquals(Palette.Violet, ThemeSettings.palette.value)
    }

    @Test
    fun `a saved Wallpaper or an unknown name falls back where it is not offered`() {
        val prefs = MemorySettings.use("app_settings")
        prefs.putString("palette", "Wallpaper")
        prefs.putString("theme_mode", "Sepia")
        ThemeSettings.init()
        assertTrue(Palette.Wallpaper !in Palette.available)
        assertEquals(Palette.Teal, ThemeSettings.palette.value)
        assertEquals(ThemeMode.System, ThemeSettings.mode.value)
    }

    @Test
    fun `role colours follow the palette and the brightness`() {
        val light = paletteThemeColors(Palette.Blue, dark = false)
        val dark = paletteThemeColors(Palette.Blue, dark = true)
        // Light surfaces are bright and dark ones dark; the blue seed keeps primary blue.
        assertTrue(Hct.fromInt(light.background).tone > 90 && Hct.fromInt(dark.background).tone < 10)
        assertTrue((light.primary and 0xFF) > (light.primary shr 16 and 0xFF))
        // On-container roles: tone 10 of their palette in light mode, the scheme's (light) role in dark.
        assertEquals(10.0, Hct.fromInt(light.onPrimaryContainer).tone, 1.0)
        assertEquals(10.0, Hct.fromInt(light.onErrorContainer).tone, 1.0)
        assertTrue(Hct.fromInt(dark.onPrimaryContainer).tone > 80)
        assertNotEquals(light.primary, paletteThemeColors(Palette.Pink, false).primary)
        // Wallpaper has no seed and takes Teal's colours; results are cached per seed and brightness.
        assertSame(paletteThemeColors(Palette.Teal, true), paletteThemeColors(Palette.Wallpaper, true))
    }
}
