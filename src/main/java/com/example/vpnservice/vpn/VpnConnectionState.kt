/*
 * Models VPN tunnel status as a closed set: four fixed phases plus an error case carrying a
 * message.
 */
package com.example.vpnservice.vpn

/** Статус VPN-соединения. */
sealed class VpnConnectionState {
    data object Connected    : VpnConnectionState()
    data object Connecting   : VpnConnectionState()
    data object Disconnected : VpnConnectionState()
    data object Disconnecting : VpnConnectionState()
    /**
     * The only variant with data, so two errors are equal only when their messages match.
     */
    data class Error(val message: String) : VpnConnectionState()
}
