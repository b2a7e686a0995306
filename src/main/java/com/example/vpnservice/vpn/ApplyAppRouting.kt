package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo

/**
 * Pushes the current app routing to the live tunnel helper. A no-op while the
 * tunnel is down.
 *
 * Runs on [WindowsConnection.coreThread].
 */
internal fun applyAppRouting() {
    if (!WindowsConnection.tunnelUp) return
    // A non-null result is the reason the routing was refused; it is only logged, never retried.
    WindowsTun.setApps(WindowsAppRouting.helperRequest(WindowsConnection.physicalInterface))?.let {
        logInfo("WindowsConnection", "apps' routing not taken: $it")
    } ?: VpnStatusRepository.setAppliedApps(WindowsAppRouting.config.value)
}
