/*
 * Keeps the auto-switch and rotation settings in a named settings store and mirrors them into
 * state flows that observers can collect. Each flow is built lazily from the stored values on
 * first access. Each setter writes the store and then updates its flow. The speed-test timestamp
 * is read straight from the store on every access and has no flow.
 */
package com.example.vpnservice.vpn.monitor

import com.example.vpnservice.ui.platform.AppSettings
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Реактивные настройки автосвича и ротации.
 *
 * `enabled` — переключатель автосвича. Также хранит `lastSpeedTestAt` — момент
 * последнего замера скорости.
 */
object AutoSwitchSettings {
    private const val PREFS_NAME = "auto_switch"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_ROTATION = "rotation_enabled"
    private const val KEY_ROTATION_INTERVAL = "rotation_interval_sec"
    private const val KEY_LAST_SPEED_TEST = "last_speed_test_at"

    /**
     * Opened lazily, so the store is not touched until a member first needs it.
     */
    private val prefs: Settings by lazy { AppSettings.named(PREFS_NAME) }

    private val _enabled: MutableStateFlow<Boolean> by lazy {
        // Auto-switch counts as on when the key has never been written.
        MutableStateFlow(prefs.getBoolean(KEY_ENABLED, true))
    }

    val enabled: StateFlow<Boolean> by lazy { _enabled.asStateFlow() }

    var autoSwitchEnabled: Boolean
        get() = _enabled.value
        set(value) {
            prefs.putBoolean(KEY_ENABLED, value)
            _enabled.value = value
        }

    // --- Ротация ---

    /** Состояние ротации: вкл и интервал (секунды). */
    data class Rotation(val enabled: Boolean, val intervalSec: Int)

    private val _rotation: MutableStateFlow<Rotation> by lazy {
        MutableStateFlow(
            Rotation(
                enabled = prefs.getBoolean(KEY_ROTATION, false),
                intervalSec = prefs.getInt(KEY_ROTATION_INTERVAL, DEFAULT_ROTATION_SEC)
                    .coerceIn(MIN_ROTATION_SEC, MAX_ROTATION_SEC),
            )
        )
    }

    val rotation: StateFlow<Rotation> by lazy { _rotation.asStateFlow() }

    fun setRotationEnabled(enabled: Boolean) {
        prefs.putBoolean(KEY_ROTATION, enabled)
        // copy keeps the current interval and changes only the flag.
        _rotation.value = _rotation.value.copy(enabled = enabled)
    }

    fun setRotationInterval(seconds: Int) {
        // The value is clamped before it is saved, so setRotationInterval(1) stores and publishes
        // 5.
        val clamped = seconds.coerceIn(MIN_ROTATION_SEC, MAX_ROTATION_SEC)
        prefs.putInt(KEY_ROTATION_INTERVAL, clamped)
        _rotation.value = _rotation.value.copy(intervalSec = clamped)
    }

    /** Момент последнего замера, epoch millis (0 — ещё не мерили). */
    val lastSpeedTestAtMs: Long
        get() = prefs.getLong(KEY_LAST_SPEED_TEST, 0L)

    /**
     * No flow is updated here, so the new time shows up only on the next read of
     * lastSpeedTestAtMs.
     */
    fun recordSpeedTest(atMs: Long) {
        prefs.putLong(KEY_LAST_SPEED_TEST, atMs)
    }

    const val MIN_ROTATION_SEC = 5
    const val MAX_ROTATION_SEC = 3600
    const val DEFAULT_ROTATION_SEC = 15
}
