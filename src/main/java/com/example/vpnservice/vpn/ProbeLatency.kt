package com.example.vpnservice.vpn

/** Endpoint answering 204, requested through the local proxy. */
private const val PROBE_URL = "https://www.gstatic.com/generate_204"
/**
 * Limit for one probe. Negative results from measure become null; zero is kept as a latency.
 */
private const val PROBE_TIMEOUT_MS = 6_000L

/** Probe latency through the local proxy, or null when it failed. */
internal suspend fun probeLatency(): Long? =
    WindowsCore.measure(
        socksPort = WindowsSettings.proxyPort.value,
        url = PROBE_URL,
        timeoutMs = PROBE_TIMEOUT_MS,
    ).takeIf { it >= 0 }
