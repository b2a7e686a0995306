package com.example.vpnservice.vpn

import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.V2rayConfigFactory
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object WindowsProxyTester : ProxyConnectionTester {
    private const val TEST_URL = "https://www.gstatic.com/generate_204"

    // Part of the timeout set aside for the core to start before the probe
    // gets the rest of the budget.
    private const val CORE_START_BUDGET_MS = 400L

    private val configFactory = V2rayConfigFactory()
    private val reservedPorts = mutableSetOf<Int>()

    /**
     * Claims a free loopback port for a test core. Up to five candidates are
     * tried; a port is taken only if UDP can also bind it on loopback and no
     * other running test already holds it. The whole check runs under the
     * lock on [reservedPorts], and the port stays recorded there until the
     * caller releases it.
     */
    private fun reservePort(): Int? = synchronized(reservedPorts) {
        repeat(5) {
            val port = freeLocalPort() ?: return null
            val bindable = runCatching { DatagramSocket(port, InetAddress.getLoopbackAddress()).close() }.isSuccess
            if (bindable && reservedPorts.add(port)) return port
        }
        null
    }

    // Starts a test core with a local inbound on a reserved port and measures
    // the latency of a request sent through it.
    override suspend fun measureProxyLatency(node: ProxyNode, timeoutMs: Long): Long? {
        // Only a full-length timeout counts as evidence against the node; it is
        // cleared below when the failure lies with the local setup instead.
        var definitive = timeoutMs >= 5000L
        // Taken before the test, so the report carries the epoch in force when the test began.
        val epoch = WindowsQualityReports.epoch()
        val latency = withContext(Dispatchers.IO) {
            // If this expires, definitive keeps its initial value, so a timeout is recorded only
            // for budgets of 5000 ms or more.
            withTimeoutOrNull(timeoutMs) {
                val port = reservePort() ?: run {
                    definitive = false
                    return@withTimeoutOrNull null
                }
                try {
                    val config = configFactory.buildTestConfig(node, port)
                    // Outbounds are bound only when a test interface is set. Otherwise the config
                    // is used unchanged.
                    val boundConfig = WindowsConnection.testInterface?.let { bindOutbounds(config, it) } ?: config
                    val start = WindowsCore.start(boundConfig, test = true)
                    if (start.error != null) {
                        definitive = false
                        return@withTimeoutOrNull null
                    }
                    try {
                        // Whatever's left of the budget, minus what the core
                        // start-up itself is expected to have consumed.
                        val remainingMs = (timeoutMs - CORE_START_BUDGET_MS).coerceAtLeast(200L)
                        // For example, a 3000 ms timeout leaves 2600 ms, and 500 ms is raised to
                        // the 200 ms floor. A negative result counts as a failure.
                        WindowsCore.measure(port, TEST_URL, remainingMs).takeIf { it >= 0L }
                    } finally {
                        // NonCancellable keeps stop from being cut short by the cancellation the
                        // timeout raises, so the core is not left running.
                        withContext(NonCancellable) { WindowsCore.stop(start.handle) }
                    }
                } finally {
                    // This runs after the inner finally has stopped the core, so another test
                    // can't claim a port the core still holds.
                    synchronized(reservedPorts) { reservedPorts.remove(port) }
                }
            }
        }
        // A failed measurement is reported only when it came from a full-length
        // timeout and not from a port or core start failure.
        if (latency != null || definitive) {
            WindowsQualityReports.record(node, latency, epoch)
        }
        return latency
    }
}
