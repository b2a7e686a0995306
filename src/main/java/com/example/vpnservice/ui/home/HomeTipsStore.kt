package com.example.vpnservice.ui.home

import com.example.vpnservice.ui.platform.AppSettings
import com.example.vpnservice.ui.platform.StringSets
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Clock

/**
 * The home tips' runtime state — which tips the user has dismissed, and when tips first appeared on this
 * device.
 */
object HomeTipsStore {
    private const val KEY_HIDDEN = "hidden"
    private const val KEY_FIRST_SEEN = "first_seen_ms"
    /**
     * Storage is opened lazily, on the first init or save.
     */
    private val prefs: Settings by lazy { AppSettings.named(PREFS) }
    private val sets: StringSets by lazy { AppSettings.stringSets(PREFS) }

    private val _hidden = MutableStateFlow<Set<String>>(emptySet())

    /** Ids of tips the user dismissed (enum names). */
    val hidden: StateFlow<Set<String>> = _hidden.asStateFlow()

    /** Epoch millis when the tips first appeared on this device. */
    var firstSeenMs: Long = 0L
        private set

    fun init() {
        // Until init runs, hidden stays empty and firstSeenMs stays 0.
        _hidden.value = sets.get(KEY_HIDDEN) ?: emptySet()
        firstSeenMs = prefs.getLong(KEY_FIRST_SEEN, 0L)
        // 0 marks "never stamped", so the first run's timestamp is written once and kept by every
        // later init.
        if (firstSeenMs == 0L) {
            // Stamp on first run.
            firstSeenMs = Clock.System.now().toEpochMilliseconds()
            prefs.putLong(KEY_FIRST_SEEN, firstSeenMs)
        }
    }

    /**
     * Hiding an already hidden tip leaves the set unchanged.
     */
    fun hide(id: TipId) = save(_hidden.value + id.name)

    fun restore(id: TipId) = save(_hidden.value - id.name)

    fun restoreAll() = save(emptySet())

    private fun save(hidden: Set<String>) {
        // The flow is updated before the write, so observers see the change even if persisting
        // lags.
        _hidden.value = hidden
        sets.put(KEY_HIDDEN, hidden)
    }

    private const val PREFS = "home_tips"
}
