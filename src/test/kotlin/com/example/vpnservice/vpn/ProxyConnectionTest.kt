/*
 * Runs the Windows proxy connection end to end against local servers. It connects from a paid
 * subscription, carries real traffic, switches servers, restarts, moves to a new port and
 * disconnects. It also checks the error texts, traffic totals and exit IP that VpnStatusRepository
 * publishes. Most steps finish in the background, so checks poll through awaitTrue. The tests
 * share the WindowsSettings and VpnStatusRepository singletons, so several of them start with
 * startApp and disconnect, or end by disconnecting and closing their servers.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.LocalNet
import com.example.vpnservice.LocalNet.Server
import com.example.vpnservice.LocalNet.throughPort
import com.example.vpnservice.StandIns
import com.example.vpnservice.domain.monitor.SwitchOutcome
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.example.vpnservice.ui.platform.elapsedRealtimeMs
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ProxyConnectionTest {
    /**
     * These getters read the current value on each call, so they can be polled.
     */
    private val state get() = VpnStatusRepository.state.value
    private val connected get() = state == VpnConnectionState.Connected
    /**
     * The message names the step that never happened when the wait fails.
     */
    private fun awaitTrue(message: String, condition: () -> Boolean) = assertTrue(StandIns.await(condition = condition), message)

    @Test
    fun `a paid subscription connects in mode Proxy, carries traffic, switches, rebuilds on a new port and disconnects`() = runBlocking<Unit> {
        // Three loopback addresses keep the servers apart, so log lines show which one the core
        // used.
        val servers = listOf(Server("127.0.0.2"), Server("127.0.0.3"), Server("127.0.0.4"))
        LocalNet.startApp()
        LocalNet.disconnect()
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
        // A free port picked per run avoids a clash with ports left open elsewhere.
        val firstPort = LocalNet.freePort()
        WindowsSettings.setProxyPort(firstPort)
        LocalNet.subscribe(servers)
        val viewModel = SubscriptionViewModel().apply { refresh() }
        // ShownList means the plan allows a connect; keys is kept in list order for the later
        // checks.
        assertEquals(ConnectOutcome.ShownList, WindowsConnection.prepareConnect(viewModel, null))
        val keys = viewModel.state.value.serverKeys

        val actions = WindowsConnection.connectActions(viewModel) { 0 }
        assertTrue(actions.canConnect && !actions.canDisconnect)
        WindowsConnection.consumeConnectRequest()
        assertTrue(WindowsConnection.connectSelected())
        awaitTrue("connected") { connected }
        assertEquals(keys[0], VpnStatusRepository.currentServerKey.value)
        assertEquals("127.0.0.2", WindowsConnection.activeServer.value?.host)

        // Real bytes through the local port: a large upload, then an HTTPS request.
        assertEquals(404, throughPort(firstPort, "http://www.gstatic.com/sink", upload = 300_000))
        assertEquals(204, throughPort(firstPort, "https://www.gstatic.com/generate_204"))
        awaitTrue("traffic published") {
            VpnStatusRepository.traffic.value.let { it != null && it.uploadTotalBytes >= 300_000 && it.downloadTotalBytes > 0 }
        }

        // Two quick picks end in one switch, to the last.
        val outcomes = CopyOnWriteArrayList<SwitchOutcome>()
        val collector = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { VpnStatusRepository.switchOutcomes.collect { outcomes += it } }
        // The highest log id before the switch marks where new core lines begin.
        val marker = WindowsLogs.entries.value.maxOfOrNull { it.id } ?: 0
        val picks = WindowsConnection.connectActions(viewModel) { 0 }
        // Two picks in a row, to index 1 and then 2, must end in one confirmed switch to keys[2],
        // and no core may start for 127.0.0.3.
        picks.reconnectIfVpnActive(1, 0)
        picks.reconnectIfVpnActive(2, 0)
        awaitTrue("switched") { VpnStatusRepository.currentServerKey.value == keys[2] && connected && outcomes.isNotEmpty() }
        collector.cancel()
        assertEquals(listOf(keys[2]), outcomes.map { it.toKey })
        assertTrue(outcomes.single().confirmed)
        val cores = WindowsLogs.entries.value.filter { it.id > marker && "core on" in it.text }.map { it.text }
        assertTrue(cores.none { "127.0.0.3" in it } && cores.any { "127.0.0.4" in it }, "$cores")

        // Restart keeps the server.
        picks.restartTunnel()
        // restartTunnel is already Connecting when it returns, so the state is checked without
        // waiting.
        assertEquals(VpnConnectionState.Connecting, state)
        awaitTrue("restarted") { connected }
        assertEquals(keys[2], VpnStatusRepository.currentServerKey.value)

        // A new port rebuilds the core there; the totals carry over the core's restart.
        val totalBefore = VpnStatusRepository.traffic.value!!.uploadTotalBytes
        val secondPort = LocalNet.freePort()
        WindowsSettings.setProxyPort(secondPort)
        awaitTrue("rebuilt on the new port") { connected && LocalNet.listens(secondPort) }
        assertFalse(LocalNet.listens(firstPort))
        // Only samples taken after the rebuild count for the next check.
        val rebuiltAt = elapsedRealtimeMs()
        assertEquals(204, throughPort(secondPort, "http://www.gstatic.com/generate_204"))
        awaitTrue("totals carried over the restart") {
            VpnStatusRepository.traffic.value.let { it != null && it.atMs > rebuiltAt && it.uploadTotalBytes > maxOf(totalBefore, 300_000) }
        }
        // Session totals still include the first 300_000-byte upload, so they span the rebuild.
        assertTrue(VpnStatusRepository.sessionTraffic.value!!.uploadBytes > 300_000)

        WindowsConnection.connectActions(viewModel) { 0 }.disconnect()
        awaitTrue("disconnected") { state == VpnConnectionState.Disconnected }
        // Disconnecting clears traffic and the active server and frees the port.
        assertNull(VpnStatusRepository.traffic.value)
        assertNull(WindowsConnection.activeServer.value)
        assertFalse(LocalNet.listens(secondPort))

        // A port another program holds: the error names it.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { busy ->
            WindowsSettings.setProxyPort(busy.localPort)
            assertTrue(WindowsConnection.connectSelected())
            awaitTrue("connect error") { state is VpnConnectionState.Error }
            assertEquals(VpnConnectionState.Error("порт ${busy.localPort} занят другой программой"), state)
        }
        servers.forEach(Server::close)
    }

    @Test
    fun `closing the app on the main thread while a restart runs returns and stops the core`() = runBlocking<Unit> {
        val server = Server()
        val viewModel = LocalNet.connect(listOf(server))
        val port = WindowsSettings.proxyPort.value
        val closed = CompletableFuture<Unit>()
        // restartTunnel and shutdown run back to back on the Swing thread. The 10 s get fails the
        // test if shutdown blocks that thread.
        SwingUtilities.invokeLater {
            WindowsConnection.connectActions(viewModel) { 0 }.restartTunnel()
            WindowsConnection.shutdown()
            closed.complete(Unit)
        }
        closed.get(10, TimeUnit.SECONDS)
        // After shutdown the core no longer listens on the port.
        assertFalse(LocalNet.listens(port))
        LocalNet.disconnect()
        server.close()
    }

    @Test
    fun `core errors about a taken address name the port, other errors pass as they are`() = runBlocking<Unit> {
        LocalNet.startApp()
        LocalNet.disconnect()
        val port = WindowsSettings.proxyPort.value
        // Three wordings of a taken address, one of them holding the port, all map to the same
        // message with the configured port.
        for (error in listOf(
            "listen tcp 127.0.0.1:$port: bind: An attempt was made to access a socket in a way forbidden by its access permissions.",
            "Only one usage of each socket address (protocol/network address/port) is normally permitted.",
            "Address already in use",
        )) {
            WindowsConnection.fail(error)
            assertEquals(VpnConnectionState.Error("порт $port занят другой программой"), state, error)
        }
        // Any other error passes through unchanged and leaves the service not running.
        WindowsConnection.fail("dial tcp 127.0.0.1:443: connection refused")
        assertEquals(VpnConnectionState.Error("dial tcp 127.0.0.1:443: connection refused"), state)
        assertFalse(VpnStatusRepository.isServiceRunning)
    }

    @Test
    fun `a stop drops the session totals, so the next session starts from its own first sample`() {
        // Only the download value, the fifth argument, is set; the rest are zero or null.
        fun sample(down: Long) = TunnelTraffic(0, 0, 0, 0, down, null)
        VpnStatusRepository.publishTraffic(sample(500))
        // A null sample clears the session totals, so the next sample of 20 starts a new session
        // at 20 instead of being measured against 500.
        VpnStatusRepository.publishTraffic(null)
        assertNull(VpnStatusRepository.sessionTraffic.value)
        VpnStatusRepository.publishTraffic(sample(20))
        assertEquals(20L, VpnStatusRepository.sessionTraffic.value!!.downloadBytes)
        // Clears the sample so later tests start with no traffic.
        VpnStatusRepository.publishTraffic(null)
    }

    @Test
    fun `the exit IP is the first service answer that is a bare IPv4 address`() = runBlocking<Unit> {
        // IP4 must match only a whole dotted IPv4 address: a missing or fifth part, a four-digit
        // part, letters, IPv6 or a trailing line end are all rejected.
        val pattern = WindowsConnection.IP4
        assertTrue(pattern.matches("198.51.100.23"))
        listOf("198.51.100", "1.2.3.4.5", "2001:db8::1", "1234.1.1.1", "a.1.1.1", "1.2.3.4\n", "<html>")
            .forEach { assertFalse(pattern.matches(it), it) }
        val server = Server()
        // Both lookup hosts are routed to one local HTTPS server. The page from api.ipify.org is
        // not a bare address, while the quoted answer is accepted once its quotes and line end are
        // stripped.
        LocalNet.Https { head ->
            // The first service answers a page, the second the address in quotes with a line end.
            if ("api.ipify.org" in head) LocalNet.answer("200 OK", "<html>1.2.3.4</html>")
            else LocalNet.answer("200 OK", "\"198.51.100.23\"\n")
        }.use { https ->
            StandIns.routing("api.ipify.org" to https.port, "ipv4.icanhazip.com" to https.port) {
                LocalNet.connect(listOf(server))
                awaitTrue("exit IP") { VpnStatusRepository.exitIp.value == "198.51.100.23" }
            }
        }
        LocalNet.disconnect()
        // Disconnecting clears the exit IP.
        assertNull(VpnStatusRepository.exitIp.value)
        server.close()
    }
}
