package com.example.vpnservice.update

import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides whether the "What's New" dialog should be shown, by comparing the versionCode it was
 * last shown for against [AppInfo.versionCode].
 */
object WhatsNew {
    private const val PREFS = "whats_new"

    /** versionCode the What's New dialog was last shown for — compared against the current build. */
    private const val KEY_SHOWN_FOR = "shown_for_version"

    /** Whether the What's New dialog should be shown this session. */
    private val _due = MutableStateFlow(false)
    val due: StateFlow<Boolean> = _due.asStateFlow()

    fun init() {
        val prefs = AppSettings.named(PREFS)
        // -1 means no build has been recorded yet.
        val shownFor = prefs.getInt(KEY_SHOWN_FOR, -1)
        if (shownFor == AppInfo.versionCode) return // already seen for this exact build
        // With no stored record, install times decide: an in-place update still shows the dialog,
        // and otherwise this build is stored as seen.
        if (shownFor != -1 || wasUpdated()) {
            // Upgrading from a build we have a record of, or updated in place to this build.
            _due.value = true
        } else {
            // Fresh install: there's nothing to catch up on, so don't show
            // the dialog, just remember this build as already seen.
            prefs.putInt(KEY_SHOWN_FOR, AppInfo.versionCode)
        }
    }

    /** Call when the dialog is dismissed — hides it and records that this build has been seen. */
    fun shown() {
        _due.value = false
        AppSettings.named(PREFS).putInt(KEY_SHOWN_FOR, AppInfo.versionCode)
    }

    /** Forces the dialog open this session regardless of the stored version. */
    fun preview() {
        // Writes nothing to prefs; only shown() stores the build as seen.
        _due.value = true
    }

    /**
     * True when [AppInfo]'s install times show an update after the first install, false when
     * they are unavailable or equal.
     */
    private fun wasUpdated(): Boolean {
        val times = AppInfo.installTimes()
        // Unavailable install times count as not updated, so init() treats the run as a fresh
        // install.
        return times?.let { it.lastUpdateMs > it.firstInstallMs } ?: false
    }
}
