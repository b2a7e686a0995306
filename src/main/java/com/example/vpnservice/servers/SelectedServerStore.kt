package com.example.vpnservice.servers

import com.example.vpnservice.ui.platform.AppSettings
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the server chosen on the VPN screen: the selected server ref, the auto-pick flag,
 * recent and pinned refs, and the auto-pick country.
 */
class SelectedServerStore {

    /**
     * Every instance reads and writes the same named store, so separate instances see each other's
     * values.
     */
    private val prefs: Settings = AppSettings.named(PREFS_NAME)

    /** The saved server ref, or null when none (or a blank one) is stored. */
    fun loadKey(): String? = prefs.getStringOrNull(KEY_SERVER)?.takeIf { it.isNotBlank() }

    fun saveKey(key: String) {
        prefs.putString(KEY_SERVER, key)
    }

    /**
     * Whether auto-pick is on. When the flag was never stored, it defaults to on only if no
     * server ref is saved in [KEY_SERVER], and that default is written back.
     */
    fun loadAuto(): Boolean {
        if (prefs.hasKey(KEY_AUTO)) return prefs.getBoolean(KEY_AUTO, false)
        // Writing the default back fixes the first-run answer, so a later saveKey does not turn
        // auto-pick off on the next load.
        val auto = loadKey() == null
        saveAuto(auto)
        return auto
    }

    fun saveAuto(auto: Boolean) {
        prefs.putBoolean(KEY_AUTO, auto)
    }

    /** Most-recently-picked server refs, newest first, capped at [MAX_RECENT]. */
    fun recentKeys(): List<String> = prefs.getStringOrNull(KEY_RECENT)
        ?.split(RECENT_SEPARATOR)
        ?.filter { it.isNotBlank() }
        ?: emptyList()

    /**
     * Records a pick at the head of the recents list. Duplicates collapse to a single (newest) entry.
     */
    fun rememberPick(key: String) {
        // With recents [a, b, c, d, e], picking c gives [c, a, b, d, e], and picking f gives [f,
        // a, b, c, d], which drops e.
        val recents = (listOf(key) + recentKeys().filter { it != key }).take(MAX_RECENT)
        prefs.putString(KEY_RECENT, recents.joinToString(RECENT_SEPARATOR))
    }

    /** Pinned (favourite) server refs, in the stored order. */
    fun pinnedKeys(): List<String> = prefs.getStringOrNull(KEY_PINNED)
        ?.split(RECENT_SEPARATOR)
        ?.filter { it.isNotBlank() }
        ?: emptyList()

    /**
     * Stored as given with no deduplication. An empty list reads back as empty because blank
     * entries are filtered out.
     */
    fun savePinned(keys: List<String>) {
        prefs.putString(KEY_PINNED, keys.joinToString(RECENT_SEPARATOR))
    }

    /** Stores the auto-pick country (null removes it) and publishes it to [country]. */
    fun saveCountry(group: String?) {
        if (group == null) prefs.remove(KEY_COUNTRY) else prefs.putString(KEY_COUNTRY, group)
        _country.value = group
    }

    /** Drops every stored value and resets the auto-pick country. */
    fun clear() {
        // Removing KEY_AUTO together with KEY_SERVER means the next loadAuto computes its default
        // again, and it comes out on.
        listOf(KEY_SERVER, KEY_AUTO, KEY_RECENT, KEY_COUNTRY, KEY_PINNED).forEach(prefs::remove)
        _country.value = null
    }

    companion object {
        private const val PREFS_NAME = "selected_server"
        private const val KEY_SERVER = "server_key"
        private const val KEY_AUTO = "auto_mode"
        private const val KEY_RECENT = "recent_picks"
        private const val KEY_COUNTRY = "auto_country"
        private const val KEY_PINNED = "pinned"
        private const val MAX_RECENT = 5
        /**
         * A ref that contains this character would be split into two entries when read back.
         */
        private const val RECENT_SEPARATOR = "\u001F" // unit separator

        /** The auto-pick country; null means none is set. */
        private val _country = MutableStateFlow<String?>(null)
        /** The current auto-pick country. */
        val country: StateFlow<String?> = _country.asStateFlow()

        /**
         * Loads the persisted auto-pick country into [country]; [_country] starts as null until this runs.
         */
        fun init() {
            // country lives in the companion and is shared by all instances. A temporary instance
            // is made here only to reach the prefs.
            _country.value = SelectedServerStore().prefs.getStringOrNull(KEY_COUNTRY)
        }
    }
}
