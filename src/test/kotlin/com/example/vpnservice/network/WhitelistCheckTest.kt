/*
 * Runs WhitelistCheck through the core with chosen hosts sent to a port where nothing listens. It
 * then checks the verdict, the published report, whitelistOn and the warning. The verdict-table
 * test depends on state carried from one check to the next, so the order of its checks matters.
 * The last test covers onServersTested, which decides from server test results whether to start a
 * check at all.
 */
package com.example.vpnservice.network

import com.example.vpnservice.LocalNet
import com.example.vpnservice.StandIns
import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WhitelistCheckTest {
    /** The check with [shut] hosts sent to a closed port: they do not open. */
    private fun checkWith(vararg shut: String): WhitelistReport {
        // A free port with nothing listening, so connections to the shut hosts are refused.
        val closed = LocalNet.freePort()
        return StandIns.routing(*shut.map { it to closed }.toTypedArray()) { runBlocking { WhitelistCheck.checkNow() } }
    }

    @Test
    fun `real probes through the core find ordinary internet`() {
        // Only accessed, so that the backend is initialised before the check runs.
        StandIns.backend
        val report = checkWith()
        assertEquals(listOf("max.ru", "yandex.ru", "wikipedia.org", WhitelistCheck.OWN_SITE), report.probes.map { it.host })
        assertTrue(report.probes.all { it.latencyMs != null })
        assertEquals(Verdict.Ok, report.verdict)
        assertEquals(true, report.ownSiteOpen)
        assertNull(WhitelistCheck.warning.value)
        assertSame(report, WhitelistCheck.report.value)
    }

    @Test
    fun `the verdict table and what each verdict does to the warning`() {
        // Only wikipedia.org is shut while max.ru and yandex.ru open, which gives Whitelist:
        // whitelistOn turns on and the Whitelist warning is set.
        assertEquals(Verdict.Whitelist, checkWith("wikipedia.org").verdict)
        assertTrue(WhitelistCheck.whitelistOn.value)
        assertEquals(WhitelistWarning.Whitelist, WhitelistCheck.warning.value)
        // One whitelisted site is enough.
        assertEquals(Verdict.Whitelist, checkWith("max.ru", "wikipedia.org").verdict)
        // Unclear keeps the warning and the mode as they are.
        assertEquals(Verdict.Unclear, checkWith("max.ru", "yandex.ru").verdict)
        // Unclear leaves whitelistOn and the warning as the previous check set them, so these
        // assertions depend on the checks above.
        assertTrue(WhitelistCheck.whitelistOn.value)
        assertEquals(WhitelistWarning.Whitelist, WhitelistCheck.warning.value)
        assertEquals(Verdict.NoInternet, checkWith("max.ru", "yandex.ru", "wikipedia.org").verdict)
        // All three shut gives NoInternet, which turns whitelistOn off and replaces the warning.
        assertFalse(WhitelistCheck.whitelistOn.value)
        assertEquals(WhitelistWarning.NoInternet, WhitelistCheck.warning.value)
        // Our own site only goes into the report.
        val ownShut = checkWith(WhitelistCheck.OWN_SITE)
        // With only the own site shut, the verdict stays Ok and ownSiteOpen is false. The earlier
        // warning is cleared.
        assertEquals(Verdict.Ok to false, ownShut.verdict to ownShut.ownSiteOpen)
        assertNull(WhitelistCheck.warning.value)
    }

    @Test
    fun `server tests start the check only when at least two and half of those tried failed`() {
        StandIns.backend
        val ok = ServerTestInfo(ServerTestStatus.Success, proxyLatencyMs = 40)
        val bad = ServerTestInfo(ServerTestStatus.Failed)
        val skipped = ServerTestInfo(error = "skipped")
        // preview sets a Likely warning without running a check; before keeps the current report
        // so a new one can be detected by identity.
        WhitelistCheck.preview(WhitelistWarning.Likely)
        val before = WhitelistCheck.report.value
        // 2 of 5 failed: no check, and a working server clears the warning.
        WhitelistCheck.onServersTested(listOf(bad, bad, ok, ok, ok))
        assertNull(WhitelistCheck.warning.value)
        // The sleep leaves time for any check to publish; the report must still be the same
        // instance, and checking must be false.
        Thread.sleep(300)
        assertSame(before, WhitelistCheck.report.value)
        assertFalse(WhitelistCheck.checking.value)
        // 2 of 4 tried (a skipped server counts as tried): the check runs and gives its verdict.
        StandIns.routing("wikipedia.org" to LocalNet.freePort()) {
            // Two failed out of four tried (the skipped one counts): at least two, and half. The
            // check starts in the background, and await waits for a new report with checking
            // finished.
            WhitelistCheck.onServersTested(listOf(bad, ok, skipped, bad))
            assertTrue(StandIns.await { WhitelistCheck.report.value !== before && !WhitelistCheck.checking.value })
        }
        assertEquals(Verdict.Whitelist, WhitelistCheck.report.value!!.verdict)
        assertEquals(WhitelistWarning.Whitelist, WhitelistCheck.warning.value)
    }
}
