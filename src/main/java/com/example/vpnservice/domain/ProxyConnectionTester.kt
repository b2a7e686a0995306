package com.example.vpnservice.domain

/** Measures a request through a server. */
interface ProxyConnectionTester {
    /** Latency in ms of a request through [node], or null when it fails or takes longer than [timeoutMs]. */
    suspend fun measureProxyLatency(node: ProxyNode, timeoutMs: Long): Long?
}
