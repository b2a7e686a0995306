package com.example.vpnservice.vpn

/**
 * Brings up whatever makes this mode work. Null on success; otherwise the reason.
 */
internal fun startTunnel(setSystemProxy: Boolean, port: Int): String? = if (setSystemProxy) {
    // Each branch sets only its own flag, true only on a null result; appliedPort changes only on
    // success.
    WindowsSystemProxy.set(port)?.also { WindowsConnection.systemProxySet = false }
        ?: run { WindowsConnection.systemProxySet = true; null }
} else {
    WindowsTun.start(port, WindowsAppRouting.helperRequest(WindowsConnection.physicalInterface))?.also { WindowsConnection.tunnelUp = false }
        ?: run { WindowsConnection.tunnelUp = true; null }
}.also { message ->
    if (message == null) WindowsConnection.appliedPort = port
    if (message == null) WindowsConnection.appliedSingBox = WindowsSettings.tunSingBox.value
    // the app list the helper was just given
    if (message == null && !setSystemProxy) VpnStatusRepository.setAppliedApps(WindowsAppRouting.config.value)
}
