/*
 * Reapplies app routing on coreThread, suspending until done; does nothing while the tunnel is
 * down.
 */
package com.example.vpnservice.vpn

import kotlinx.coroutines.withContext

suspend fun WindowsConnection.appRoutingChanged() =
    withContext(coreThread) { applyAppRouting() }
