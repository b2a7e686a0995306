/*
 * Checks that HomeTipsStore keeps hidden tips and its first-seen time in settings, so calling init
 * again, as on a restart, reads back the same values.
 */
package com.example.vpnservice.ui.home

import com.example.vpnservice.ui.platform.MemorySettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HomeTipsStoreTest {
    @Test
    fun `hidden tips and the first-seen stamp survive a restart`() {
        MemorySettings.use("home_tips")
        HomeTipsStore.init()
        val firstSeen = HomeTipsStore.firstSeenMs
        assertTrue(firstSeen > 0)
        HomeTipsStore.restoreAll()
        HomeTipsStore.hide(TipId.AutoSwitch)
        HomeTipsStore.hide(TipId.Gift)
        // Hiding the same tip twice keeps one entry, and restoring AutoSwitch leaves only Gift.
        HomeTipsStore.hide(TipId.Gift)
        HomeTipsStore.restore(TipId.AutoSwitch)
        HomeTipsStore.init()
        assertEquals(setOf("Gift"), HomeTipsStore.hidden.value)
        assertEquals(firstSeen, HomeTipsStore.firstSeenMs)
        HomeTipsStore.restoreAll()
        HomeTipsStore.init()
        assertEquals(emptySet(), HomeTipsStore.hidden.value)
    }
}
