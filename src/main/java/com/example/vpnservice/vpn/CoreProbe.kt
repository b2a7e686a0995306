package com.example.vpnservice.vpn

class CoreProbe(
    val iface: String?,
    val dnsMs: Long,
    val connectMs: Long,
    val tlsMs: Long,
    val totalMs: Long,
    val address: String?,
    val status: Int,
    val dateMs: Long,
    /** null = the request went through; otherwise the stage that failed. */
    val stage: String?,
    val error: String?,
) {
    /**
     * Both must hold: no failed stage and a status above zero.
     */
    val answered get() = stage == null && status > 0
}
