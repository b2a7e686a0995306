/*
 * Applies the firewall fix via fixAndSay, then reruns diagnostics without fixing again.
 */
package com.example.vpnservice.vpn

private suspend fun fixFirewall() {
    WindowsDiagnostics.fixAndSay()
    WindowsDiagnostics.run(fixFirewall = false)
}
