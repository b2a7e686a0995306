/*
 * Wraps one call to WindowsConnection.trafficLoop as a private suspending step.
 */
package com.example.vpnservice.vpn

private suspend fun runTrafficStep() {
    WindowsConnection.trafficLoop()
}
