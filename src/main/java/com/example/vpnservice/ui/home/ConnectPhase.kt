package com.example.vpnservice.ui.home

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import com.example.vpnservice.ui.ServerLabel
import com.example.vpnservice.ui.serverLabel
import com.example.vpnservice.vpn.RefreshStep
import com.example.vpnservice.vpn.VpnConnectionState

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

/** The server to show under the power button for this phase; null while refreshing or locked. */
val ConnectPhase.server: ServerLabel?
    get() = when (this) {
        is ConnectPhase.Idle -> server
        is ConnectPhase.Selecting -> leader
        is ConnectPhase.Refreshing -> null
        is ConnectPhase.Connecting -> server
        is ConnectPhase.Connected -> server
        is ConnectPhase.Disconnecting -> server
        ConnectPhase.Locked -> null
    }

/**
 * Parses the auto-select progress text, written as "<stage> <done>/<total> …". Absent or foreign
 * text degrades to [AutoSelectStage.Preparing] with zero counts rather than crashing.
 */
fun parseAutoSelectProgress(text: String?): AutoSelectProgress {
    // The pattern is anchored at the start, so text that merely contains a stage label elsewhere
    // still falls back to Preparing.
    val m = text?.let { PROGRESS_TEXT.find(it) }
        ?: return AutoSelectProgress(AutoSelectStage.Preparing)
    val (label, done, total) = m.destructured
    // The pattern admits only two labels, so anything other than "VPN test" is the TCP ping pass.
    val stage = if (label == "VPN test") AutoSelectStage.Latency else AutoSelectStage.Reachability
    return AutoSelectProgress(stage, done.toInt(), total.toInt())
}

/** Derives the power button's phase from the VPN state and the auto-select inputs. */
fun connectPhase(
    vpnState: VpnConnectionState,
    autoMode: Boolean,
    autoSelecting: Boolean,
    locked: Boolean,
    selectedIndex: Int?,
    servers: List<String>,
    serverTests: List<ServerTestInfo>,
    testProgressKey: String?,
    refreshing: RefreshStep? = null,
    preferRecommended: Boolean = true,
    loading: Boolean = true,
): ConnectPhase {
    // A missing or out-of-range index yields no label, not an error.
    val label = selectedIndex?.let { servers.getOrNull(it) }?.serverLabel()
    // Order matters: a live VPN state wins over refresh, auto-select and lock, so the button
    // always offers a way to tear down a tunnel.
    return when {
        vpnState is VpnConnectionState.Disconnecting -> ConnectPhase.Disconnecting(label)
        vpnState is VpnConnectionState.Connected -> ConnectPhase.Connected(label)
        vpnState is VpnConnectionState.Connecting -> ConnectPhase.Connecting(label)
        // Refresh is checked before auto-select, so both flags set shows Refreshing.
        refreshing != null -> ConnectPhase.Refreshing(refreshing)
        autoSelecting -> {
            val progress = parseAutoSelectProgress(testProgressKey)
            // The fastest server answered so far in the running stage; none while still preparing.
            // With [preferRecommended] on, recommended servers lead whenever one has answered.
            val leader = if (progress.stage == AutoSelectStage.Preparing) null
            else fastestSoFar(serverTests, progress.stage) { index ->
                preferRecommended && servers.getOrNull(index)?.serverLabel()?.markers?.recommended == true
            }
            // The badge can carry a latency with no label when the index is outside the server
            // list.
            val fastest = leader?.let { servers.getOrNull(it.first)?.serverLabel() }
            ConnectPhase.Selecting(progress, fastest, leader?.second)
        }
        // Locked is checked only after the transit states and auto-select, so it never masks a
        // running connection or selection.
        locked -> ConnectPhase.Locked
        else -> ConnectPhase.Idle(
            server = if (!autoMode) label else null,
            ready = servers.isNotEmpty(),
            loading = loading,
        )
    }
}

/**
 * Index and latency of the server to badge in the Selecting phase: the leader of the stage in progress —
 * [AutoSelectStage.Latency] reads the successful speed-test results, any other stage the TCP pings.
 * When any server passing [recommended] has answered, only those are considered; otherwise every
 * answered server is.
 */
private fun fastestSoFar(
    tests: List<ServerTestInfo>,
    stage: AutoSelectStage,
    recommended: (Int) -> Boolean,
): Pair<Int, Long>? {
    val answered = tests.indices.mapNotNull { index ->
        val test = tests[index]
        val latency = when (stage) {
            // A speed-test latency counts only on Success, so failed servers never lead.
            AutoSelectStage.Latency -> test.proxyLatencyMs.takeIf { test.status == ServerTestStatus.Success }
            else -> test.tcpPingMs
        }
        latency?.let { index to it }
    }
    val recommendedAnswered = answered.filter { recommended(it.first) }
    // minByOrNull keeps the first minimum, so on equal latency the lower index wins. No answers
    // gives null.
    return (recommendedAnswered.ifEmpty { answered }).minByOrNull { it.second }
}

/**
 * What the big button does when tapped, resolved from its phase. Every phase class appears below, so a
 * new phase cannot ship without saying what its tap does here.
 */
fun connectAction(
    phase: ConnectPhase,
    onConnect: () -> Unit,
    onCancelAutoSelect: () -> Unit,
    onDisconnect: () -> Unit,
): () -> Unit = {
    when (phase) {
        is ConnectPhase.Idle -> onConnect()
        // Two cancellable phases share the stop intent: the server selection and the reconnect refresh.
        is ConnectPhase.Selecting, is ConnectPhase.Refreshing -> onCancelAutoSelect()
        is ConnectPhase.Connecting, is ConnectPhase.Connected -> onDisconnect()
        // A tear-down already in flight is not interruptible; Locked does nothing here.
        is ConnectPhase.Disconnecting, ConnectPhase.Locked -> {}
    }
}

/**
 * Whether the phase accepts taps, for the button's clickability. IDLE is tappable only once servers
 * are [ConnectPhase.Idle.ready]; everything else is tappable except a tear-down already in flight and
 * the locked phase.
 */
val ConnectPhase.tappable: Boolean
    get() = when (this) {
        is ConnectPhase.Idle -> ready
        is ConnectPhase.Disconnecting, ConnectPhase.Locked -> false
        else -> true
    }

private val PROGRESS_TEXT = Regex("""^(TCP ping|VPN test) (\d+)/(\d+)""")

/** Share of the auto-select bar given to the reachability pass, the rest to the speed test. */
internal const val REACHABILITY_SHARE = 0.25f
