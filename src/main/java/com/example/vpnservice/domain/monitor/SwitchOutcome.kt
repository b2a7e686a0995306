package com.example.vpnservice.domain.monitor

/**
 * How a hot switch ended, published by the connection once the tunnel is up or given up.
 * [fromKey] is the server the switch was asked for, [toKey] the server the tunnel ended on
 * (null when it ended on none), [seq] the number the switch got when it was asked for.
 */
data class SwitchOutcome(
    val seq: Long,
    val fromKey: String?,
    val toKey: String?,
    val confirmed: Boolean,
    val reason: SwitchOrigin,
)
