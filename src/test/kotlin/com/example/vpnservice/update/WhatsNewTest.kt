/*
 * Checks when WhatsNew reports its screen as due, from the stored shown_for_version record, the
 * build number and the install times. launch mimics a new process: it resets the flow with shown()
 * but puts the previous record back, so only init decides due.
 */
package com.example.vpnservice.update

import com.example.vpnservice.ui.platform.InstallTimes
import com.example.vpnservice.ui.platform.MemorySettings
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WhatsNewTest {
    private val key = "shown_for_version"

    /** A new process of build [version]: the flow starts hidden, the stored record is kept. */
    private fun launch(version: Int, times: InstallTimes) {
        // MemorySettings.use() runs only for its effect, and its result is discarded. The record
        // is read before shown() can change it.
        val store = MemorySettings.use().let { MemorySettings.create("whats_new") }
        val record = store.getIntOrNull(key)
        WhatsNew.shown()
        // Restoring the record, or removing it when there was none, undoes whatever shown()
        // stored, so init sees the previous launch's state.
        if (record == null) store.remove(key) else store.putInt(key, record)
        MemorySettings.appInfo(version) { times }
        WhatsNew.init()
    }

    @Test
    fun `not due on a fresh install, due after the next update until shown`() {
        MemorySettings.use("whats_new")
        launch(5, InstallTimes(1_000, 1_000))
        assertFalse(WhatsNew.due.value)
        launch(5, InstallTimes(1_000, 1_000))
        assertFalse(WhatsNew.due.value)
        // Build 6 after a record for build 5 is an update, so the screen is due until shown()
        // records it.
        launch(6, InstallTimes(1_000, 1_000))
        assertTrue(WhatsNew.due.value)
        WhatsNew.shown()
        launch(6, InstallTimes(1_000, 1_000))
        assertFalse(WhatsNew.due.value)
    }

    @Test
    fun `with no record an in-place update is due`() {
        MemorySettings.use("whats_new")
        // With no record and install and update times 49_000 apart, the app was updated in place,
        // so the screen is due.
        launch(7, InstallTimes(1_000, 50_000))
        assertTrue(WhatsNew.due.value)
    }
}
