/*
 * Holds the debug avatar brightness as a StateFlow mirrored in the shared "app_settings"
 * preferences: init loads it, and setAvatarBrightness clamps, publishes and saves it.
 */
package com.example.vpnservice.ui.settings

import com.example.vpnservice.ui.platform.AppSettings
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DebugSettings {

    private const val PREFS = "app_settings"

    private const val KEY_AVATAR_BRIGHTNESS = "debug_avatar_brightness"

    /** Default avatar brightness, in 0..1. */
    const val DEFAULT_AVATAR_BRIGHTNESS = 0.59f

    private val _avatarBrightness = MutableStateFlow(DEFAULT_AVATAR_BRIGHTNESS)

    val avatarBrightness: StateFlow<Float> = _avatarBrightness.asStateFlow()

    /**
     * Until this runs, the flow holds the default rather than the stored value.
     */
    fun init() {
        _avatarBrightness.value =
            prefs().getFloat(KEY_AVATAR_BRIGHTNESS, DEFAULT_AVATAR_BRIGHTNESS)
    }

    fun setAvatarBrightness(brightness: Float) {
        // Clamping first keeps both the flow and the stored value in 0..1; for example, 1.4
        // becomes 1.
        _avatarBrightness.value = brightness.coerceIn(0f, 1f)
        prefs().putFloat(KEY_AVATAR_BRIGHTNESS, _avatarBrightness.value)
    }

    private fun prefs(): Settings = AppSettings.named(PREFS)
}
