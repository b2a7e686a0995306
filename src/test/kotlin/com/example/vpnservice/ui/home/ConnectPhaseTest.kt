/*
 * Checks connectPhase, which folds the VPN state, auto mode, selection, lock, chosen index, server
 * list, test results, progress text and refresh step into one ConnectPhase for the connect button.
 * It also checks connectAction and parseAutoSelectProgress. The phase helper fills defaults so
 * each case sets only what it tests. The tap helper reports which of the three callbacks the
 * button's action ran.
 */
package com.example.vpnservice.ui.home

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus.Failed
import com.example.vpnservice.presentation.ServerTestStatus.Success
import com.example.vpnservice.ui.serverLabel
import com.example.vpnservice.vpn.RefreshStep
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnConnectionState.Connected
import com.example.vpnservice.vpn.VpnConnectionState.Disconnected
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConnectPhaseTest {
    /**
     * The second name ends in the recommended star, and the flags are emoji pairs.
     */
    private val servers = listOf("\uD83C\uDDF3\uD83C\uDDF1 Amsterdam", "\uD83C\uDDE9\uD83C\uDDEA Frankfurt \u2B50", "Backup")

    private fun phase(
        state: VpnConnectionState = Disconnected, auto: Boolean = false, selecting: Boolean = false,
        locked: Boolean = false, index: Int? = 0, tests: List<ServerTestInfo> = emptyList(),
        progress: String? = null, refreshing: RefreshStep? = null, preferRecommended: Boolean = true,
        list: List<String> = servers,
    ) = connectPhase(state, auto, selecting, locked, index, list, tests, progress, refreshing, preferRecommended)

    private fun tap(phase: ConnectPhase): String {
        var done = "nothing"
        // connectAction returns the action, which is run at once; "nothing" stays if no callback
        // fires.
        connectAction(phase, { done = "connect" }, { done = "cancel" }, { done = "disconnect" })()
        return done
    }

    @Test
    fun `an idle button shows the chosen server and connects on tap`() {
        val idle = phase(index = 1)
        // serverLabel strips the star from the name and keeps it as the recommended marker.
        assertEquals(ConnectPhase.Idle(servers[1].serverLabel(), ready = true, loading = true), idle)
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA Frankfurt", idle.server?.name)
        assertTrue(idle.server!!.markers.recommended && idle.tappable)
        assertEquals("connect", tap(idle))
    }

    @Test
    fun `phase precedence`() {
        // Connected wins over selection, lock and refresh. Below it the order is disconnecting,
        // connecting, refreshing (even over an Error state), selecting, locked and then idle.
        assertEquals(ConnectPhase.Connected(servers[0].serverLabel()),
            phase(Connected, selecting = true, locked = true, refreshing = RefreshStep.Api))
        assertIs<ConnectPhase.Disconnecting>(phase(VpnConnectionState.Disconnecting, locked = true))
        assertIs<ConnectPhase.Connecting>(phase(VpnConnectionState.Connecting, refreshing = RefreshStep.Link))
        assertEquals(ConnectPhase.Refreshing(RefreshStep.Servers),
            phase(VpnConnectionState.Error("x"), selecting = true, locked = true, refreshing = RefreshStep.Servers))
        assertIs<ConnectPhase.Selecting>(phase(selecting = true, locked = true))
        assertEquals(ConnectPhase.Locked, phase(locked = true))
        // Auto mode shows no server; an empty list is not ready; a stale index gives no label.
        assertNull(phase(auto = true).server)
        assertFalse(phase(list = emptyList()).tappable)
        assertNull(phase(index = 7).server)
    }

    @Test
    fun `the leader is the fastest answer of the running stage, recommended first`() {
        val tests = listOf(
            ServerTestInfo(Success, tcpPingMs = 40, proxyLatencyMs = 300),
            ServerTestInfo(Success, tcpPingMs = 90, proxyLatencyMs = 500),
            ServerTestInfo(Failed, tcpPingMs = 20, proxyLatencyMs = 100),
        )
        fun leader(progress: String?, prefer: Boolean = true, t: List<ServerTestInfo> = tests) =
            phase(selecting = true, tests = t, progress = progress, preferRecommended = prefer) as ConnectPhase.Selecting
        // TCP ping stage: the recommended Frankfurt leads although Backup and Amsterdam answered faster.
        assertEquals(servers[1].serverLabel() to 90L, leader("TCP ping 3/3").let { it.leader to it.leaderMs })
        // In the TCP ping stage, tcpPingMs ranks the servers and their status is ignored, so with
        // the preference off the failed Backup leads at 20 ms. In the VPN test stage,
        // proxyLatencyMs ranks them and failed servers drop out, which leaves Amsterdam at 300 ms
        // ahead of Frankfurt at 500 ms.
        assertEquals(servers[2].serverLabel() to 20L, leader("TCP ping 3/3", prefer = false).let { it.leader to it.leaderMs })
        // Speed-test stage: a failed server never leads.
        assertEquals(300L, leader("VPN test 2/3", prefer = false).leaderMs)
        // Preparing has no leader; no recommended answer yet falls back to everyone; ties go to the lower index.
        assertNull(leader(null).leaderMs)
        val noRecommended = listOf(ServerTestInfo(tcpPingMs = 50), ServerTestInfo(), ServerTestInfo(tcpPingMs = 50))
        // Entries 0 and 2 tie at 50 ms, and the lower index leads.
        assertEquals(servers[0].serverLabel() to 50L, leader("TCP ping 2/3", t = noRecommended).let { it.leader to it.leaderMs })
        // A result beyond the server list carries its latency without a label.
        val beyond = leader("TCP ping 1/1", t = listOf(ServerTestInfo(), ServerTestInfo(), ServerTestInfo(), ServerTestInfo(tcpPingMs = 5)))
        assertEquals(null to 5L, beyond.leader to beyond.leaderMs)
    }

    @Test
    fun `tap actions and tappability of each phase`() {
        val label = servers[0].serverLabel()
        // A Selecting phase still in Preparing, with no leader and no latency.
        val selecting = ConnectPhase.Selecting(AutoSelectProgress(AutoSelectStage.Preparing), null, null)
        assertEquals("cancel", tap(selecting))
        assertEquals("cancel", tap(ConnectPhase.Refreshing(RefreshStep.Recovery)))
        assertEquals("disconnect", tap(ConnectPhase.Connecting(label)))
        assertEquals("disconnect", tap(ConnectPhase.Connected(label)))
        assertEquals("nothing", tap(ConnectPhase.Disconnecting(label)))
        assertEquals("nothing", tap(ConnectPhase.Locked))
        // Cancelling is possible while selecting or refreshing; an Idle phase whose list isn't
        // ready can't be tapped.
        assertTrue(selecting.tappable && ConnectPhase.Refreshing(RefreshStep.Api).tappable)
        assertFalse(ConnectPhase.Disconnecting(label).tappable || ConnectPhase.Locked.tappable)
        assertFalse(ConnectPhase.Idle(label, ready = false).tappable)
    }

    @Test
    fun `auto-select progress text`() {
        assertEquals(AutoSelectProgress(AutoSelectStage.Reachability, 3, 10), parseAutoSelectProgress("TCP ping 3/10 …"))
        val latency = parseAutoSelectProgress("VPN test 2/4")
        assertEquals(AutoSelectProgress(AutoSelectStage.Latency, 2, 4), latency)
        // A latency count of 2/4 gives 0.625 and a TCP ping count of 1/4 gives 0.0625, so the ping
        // stage fills less of the bar. A zero total gives 0.
        assertEquals(0.625f, latency.fraction)
        assertEquals(0.0625f, parseAutoSelectProgress("TCP ping 1/4").fraction)
        assertEquals(0f, parseAutoSelectProgress("VPN test 0/0").fraction)
        // The stage words must open the text; anything else, or null, reads as Preparing.
        assertEquals(AutoSelectProgress(AutoSelectStage.Preparing), parseAutoSelectProgress("Now VPN test 1/2"))
        assertEquals(AutoSelectProgress(AutoSelectStage.Preparing), parseAutoSelectProgress(null))
    }
}
