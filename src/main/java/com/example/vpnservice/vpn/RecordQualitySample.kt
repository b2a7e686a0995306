/*
 * Turns one latency result into a stored sample: finds the current network, filters it with
 * counts, adds that network's addresses, records it under the epoch, then refreshes status and
 * queues a save.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.data.mobile.QualitySample
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.ui.platform.logInfo

import java.util.concurrent.CancellationException

// Records a measurement on the current network; failures are only logged.
internal suspend fun recordQualitySample(latencyMs: Long?, atMs: Long, node: ProxyNode, epoch: Int) {
    try {
        val net = WindowsQualityReports.currentNetwork() ?: return

        // A false from counts drops the sample before any address lookup or write.
        if (!WindowsQualityReports.counts(net, latencyMs, atMs)) return
        val addr = WindowsQualityReports.addressOn(net)

        AppContainer.qualityReports.record(
            QualitySample(
                net.id, net.kind, "",
                addr.ip4, addr.ip6, WindowsQualityReports.toQualityNode(node),
                latencyMs, atMs,
            ),
            epoch,
        )
        WindowsQualityReports.refreshStatus()

        // Not written at once: saved after a short delay.
        WindowsQualityReports.schedulePersist()
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops; other exceptions are only
        // logged.
        throw ce
    } catch (ex: Exception) {
        logInfo("WindowsQualityReports", "could not record a test: ${ex.message}")
    }
}
