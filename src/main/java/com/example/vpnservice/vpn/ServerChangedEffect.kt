package com.example.vpnservice.vpn

/**
 * Server change: resolves the display name of the server identified by [key].
 */
internal class ServerChangedEffect(
    private val monitor: WindowsServerMonitor,
    private val key: String?,
) {
    /**
     * A null key is passed straight through to resolveCurrentName.
     */
    suspend fun run() = monitor.resolveCurrentName(key)
}
