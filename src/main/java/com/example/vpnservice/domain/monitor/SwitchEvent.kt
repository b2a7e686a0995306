package com.example.vpnservice.domain.monitor

/** A server change made by the coordinator, as the monitor shows it; [atMs] is epoch millis. */
data class SwitchEvent(
    val fromKey: String?,
    val toKey: String,
    val fromName: String?,
    val toName: String,
    val reason: AutoSwitchCoordinator.Reason,
    val atMs: Long,
)
