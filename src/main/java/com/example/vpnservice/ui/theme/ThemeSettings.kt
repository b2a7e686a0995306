package com.example.vpnservice.ui.theme

import com.example.vpnservice.ui.platform.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide, persisted UI state: the user's light/dark [mode] and the
 * selected [palette]. Reads go through the flows, changes through the
 * setters. Persistence goes through [AppSettings]; [init] restores the saved
 * values into the flows.
 */
object ThemeSettings {
    private const val PREFS = "app_settings"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_PALETTE = "palette"

    private val _mode = MutableStateFlow(ThemeMode.System)
    val mode: StateFlow<ThemeMode> = _mode.asStateFlow()

    private val _palette = MutableStateFlow(Palette.default)
    val palette: StateFlow<Palette> = _palette.asStateFlow()

    /** Restores the persisted theme + palette into the flows. */
    fun init() {
        // Values are stored and matched by enum name, so renaming an entry orphans its saved
        // value, which then falls back.
        val prefs = AppSettings.named(PREFS)
        _mode.value = ThemeMode.entries.firstOrNull { it.name == prefs.getStringOrNull(KEY_THEME) }
            ?: ThemeMode.System
        // This searches available rather than entries, so a saved Wallpaper on a platform without
        // wallpaper colours falls back to the default.
        _palette.value = Palette.available.firstOrNull { it.name == prefs.getStringOrNull(KEY_PALETTE) }
            ?: Palette.default
    }

    /**
     * The flow is updated before persisting, so observers see the change even if the write is
     * slow.
     */
    fun set(mode: ThemeMode) {
        _mode.value = mode
        AppSettings.named(PREFS).putString(KEY_THEME, mode.name)
    }

    fun set(palette: Palette) {
        _palette.value = palette
        AppSettings.named(PREFS).putString(KEY_PALETTE, palette.name)
    }
}
