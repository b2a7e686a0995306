/*
 * Checks on the IO dispatcher whether a host's HTTPS root opens within the timeout, and logs each
 * host that does not answer.
 */
package com.example.vpnservice.network

import com.example.vpnservice.ui.platform.logInfo
import com.example.vpnservice.vpn.WindowsCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openSiteDirectly(host: String, timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
    val ok = WindowsCore.opens("https://$host/", timeoutMs)
    if (!ok) logInfo("WhitelistCheck", "$host did not answer")
    ok
}
