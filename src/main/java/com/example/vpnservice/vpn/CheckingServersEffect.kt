package com.example.vpnservice.vpn

/**
 * Server check: asks the coordinator for the working candidates and stores
 * them in the monitor snapshot.
 */
internal class CheckingServersEffect(private val monitor: WindowsServerMonitor) {

    suspend fun run() {
        val candidates = monitor.coordinator.workingCandidates()
        // Only serverCandidates changes; the copy keeps every other snapshot field unchanged.
        monitor.update {
            it.copy(
                serverCandidates = candidates,
            )
        }
    }
}
