/*
 * Immutable snapshot of a waiting-test count, an optional last-send time in milliseconds and a
 * sending flag; defaults mean zero waiting, no send time and not sending.
 */
package com.example.vpnservice.vpn

data class WindowsQualityStatus(
    val waitingTests: Int = 0,
    val lastSentAtMs: Long? = null,
    val sending: Boolean = false,
)
