package com.example.vpnservice.vpn

import kotlinx.coroutines.withContext

/**
 * Clears a system proxy left behind, on the core thread.
 */
suspend fun WindowsConnection.repairOnStart() =
    withContext(coreThread) { clearSystemProxyAction() }
