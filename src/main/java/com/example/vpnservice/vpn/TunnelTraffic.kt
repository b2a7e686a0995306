package com.example.vpnservice.vpn

/**
 * Tunnel rates and totals. The proxy/direct split is nullable; when it is
 * absent only the totals are known.
 */
data class TunnelTraffic(
    val atMs: Long,
    val uploadBytesPerSecond: Long,
    val downloadBytesPerSecond: Long,
    val uploadTotalBytes: Long,
    val downloadTotalBytes: Long,
    val activeConnections: Int?,
    val proxyUploadBytes: Long? = null,
    val proxyDownloadBytes: Long? = null,
    val directUploadBytes: Long? = null,
    val directDownloadBytes: Long? = null,
)
