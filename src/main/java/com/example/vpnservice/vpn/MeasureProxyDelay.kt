package com.example.vpnservice.vpn

/**
 * Delay through the local proxy port to a 204 endpoint, with an 8000 timeout.
 */
private suspend fun measureProxyDelay(): Long =
    WindowsCore.measure(WindowsSettings.proxyPort.value, "https://www.gstatic.com/generate_204", 8000L)
