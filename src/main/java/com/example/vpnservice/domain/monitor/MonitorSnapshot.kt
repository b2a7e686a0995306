package com.example.vpnservice.domain.monitor

/**
 * What the server monitor knows about the running tunnel. Times ending in `At` are epoch millis;
 * [serverCandidates] are the keys that answered in the last server check.
 */
data class MonitorSnapshot(
    val currentServerKey: String?,
    val autoEnabled: Boolean,
    val health: TunnelHealth = TunnelHealth.Unknown,
    val isProbing: Boolean = false,
    val lastProbeMs: Long? = null,
    val lastProbeAt: Long? = null,
    val failureStreak: Int = 0,
    val noAlternative: Boolean = false,
    val noInternet: Boolean = false,
    val checkingServers: Boolean = false,
    val serverCandidates: List<String> = emptyList(),
    val isMeasuringSpeed: Boolean = false,
    val lastSpeedMbps: Double? = null,
    val lastSpeedAt: Long? = null,
    val lastSpeedFailed: Boolean = false,
    val lastSwitch: SwitchEvent? = null,
    val switches: List<SwitchEvent> = emptyList(),
)
