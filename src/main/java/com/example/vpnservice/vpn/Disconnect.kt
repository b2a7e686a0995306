package com.example.vpnservice.vpn

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tears down whatever is running and clears the public status.
 */
fun WindowsConnection.disconnect() {
    scope.launch {
        // The teardown must finish however the caller's scope is cancelling.
        withContext(coreThread + NonCancellable) { stopAllAction() }
        // Status is cleared only after the teardown has returned, so stopped is never shown while
        // it runs.
        VpnStatusRepository.publishTraffic(null)
        VpnStatusRepository.setCurrentServerKey(null)
        VpnStatusRepository.setAppliedRouting(null)
        VpnStatusRepository.markServiceStopped()
    }
}
