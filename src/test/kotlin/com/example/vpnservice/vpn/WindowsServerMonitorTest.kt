/*
 * Runs WindowsServerMonitor against a real core. A loopback listener plays the VLESS server, the
 * core starts with a config that points at it on a free proxy port, and the monitor probes through
 * that port. The test waits up to 15 s for VpnStatusRepository.monitor to report Healthy for the
 * current key. It then closes the listener, forces a probe and waits for Suspect with a failure
 * streak of 1. The finally block stops the monitor and the core and restores the key and the port,
 * after which the published monitor state must be null.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.StandIns
import com.example.vpnservice.domain.RoutingMode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.domain.V2rayConfigFactory
import com.example.vpnservice.domain.VlessNode
import com.example.vpnservice.domain.monitor.TunnelHealth
import com.example.vpnservice.ui.platform.MemorySettings
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WindowsServerMonitorTest {
    @Test
    fun `the started monitor probes through the core's port, publishes a healthy tunnel, and sees the server die`() {
        MemorySettings.use()
        StandIns.backend // routes the probe's host to the local web host
        val oldPort = WindowsSettings.proxyPort.value
        // A port that was free a moment ago becomes the core's proxy port; the old value is put
        // back at the end.
        WindowsSettings.setProxyPort(ServerSocket(0).use { it.localPort })
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // The node points at the loopback listener, so closing the listener makes the server
        // unreachable.
        val node = VlessNode("Test", "127.0.0.1", server.localPort, "uuid", emptyMap())
        val key = ServerKey.from(node)
        val config = V2rayConfigFactory().buildConfig(node, RoutingMode.ONLY_BLOCKED, emptySet(), WindowsSettings.proxyPort.value)
        val core = WindowsCore.start(config, test = false)
        assertNull(core.error)
        VpnStatusRepository.setCurrentServerKey(key)
        // as the connection starts it once the tunnel is up, and tells it of each tunnel up
        val monitor = WindowsServerMonitor(key).also { it.start() }
        monitor.onTunnelUp(key)
        try {
            assertTrue(StandIns.await(15) { VpnStatusRepository.monitor.value?.health == TunnelHealth.Healthy }, "${VpnStatusRepository.monitor.value}")
            val healthy = VpnStatusRepository.monitor.value!!
            assertEquals(key, healthy.currentServerKey)
            assertNotNull(healthy.lastProbeMs)
            server.close()
            // probeNow returns true here, and one failed probe after a healthy state is enough for
            // Suspect.
            assertTrue(monitor.probeNow())
            assertTrue(StandIns.await(15) { VpnStatusRepository.monitor.value?.run { health == TunnelHealth.Suspect && failureStreak == 1 } == true },
                "${VpnStatusRepository.monitor.value}")
        } finally {
            monitor.stop()
            server.close()
            WindowsCore.stop(core.handle)
            VpnStatusRepository.setCurrentServerKey(null)
            WindowsSettings.setProxyPort(oldPort)
        }
        assertNull(VpnStatusRepository.monitor.value)
    }
}
