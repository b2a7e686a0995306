/*
 * Measures delay to the probe URL through the local proxy port.
 */
package com.example.vpnservice.vpn

private suspend fun measureProxyDelay(): Long =
    WindowsCore.measure(WindowsSettings.proxyPort.value, WindowsConnection.PROBE_URL, WindowsConnection.PROBE_TIMEOUT_MS)
