/*
 * Checks that SessionTraffic adds only each counter's increase, and treats a value below the last
 * one as counters restarted from zero.
 */
package com.example.vpnservice.domain.monitor

import kotlin.test.Test
import kotlin.test.assertEquals

class SessionTrafficTest {
    @Test
    fun `session totals add only what is new and survive a restart of the core's counters`() {
        // Download: 100, then +150, then 40 is below 250 so all 40 are added, giving 290. Upload:
        // 10 + 20 + 5 = 35. The next step adds 10 and 1.
        val session = SessionTraffic().next(100, 10).next(250, 30).next(40, 5)
        assertEquals(290L to 35L, session.downloadBytes to session.uploadBytes)
        assertEquals(300L to 36L, session.next(50, 6).let { it.downloadBytes to it.uploadBytes })
    }
}
