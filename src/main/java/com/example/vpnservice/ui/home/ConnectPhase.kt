package com.example.vpnservice.ui.home

import com.example.vpnservice.ui.ServerLabel
import com.example.vpnservice.vpn.RefreshStep

/**
 * Connection lifecycle phase.
 */
sealed interface ConnectPhase {
    /** Disconnected at rest. */
    data class Idle(val server: ServerLabel?, val ready: Boolean, val loading: Boolean = false) : ConnectPhase

    /** Auto-selecting a server, with the current leader and its latency. */
    data class Selecting(
        val progress: AutoSelectProgress,
        val leader: ServerLabel?,
        val leaderMs: Long?,
    ) : ConnectPhase

    /** Refresh in progress at the given step. */
    data class Refreshing(val step: RefreshStep) : ConnectPhase

    /**
     * These phases carry only a server label, which may be null in each.
     */
    data class Connecting(val server: ServerLabel?) : ConnectPhase
    data class Connected(val server: ServerLabel?) : ConnectPhase
    data class Disconnecting(val server: ServerLabel?) : ConnectPhase

    /**
     * Carries no data, so one shared instance serves every use.
     */
    data object Locked : ConnectPhase
}
