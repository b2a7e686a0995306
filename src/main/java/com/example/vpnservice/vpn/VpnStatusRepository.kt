package com.example.vpnservice.vpn

import com.example.vpnservice.domain.monitor.MonitorSnapshot
import com.example.vpnservice.domain.monitor.SessionTraffic
import com.example.vpnservice.domain.monitor.SwitchOutcome
import com.example.vpnservice.geodata.AppliedRouting
import com.example.vpnservice.routing.AppRoutingConfig
import com.example.vpnservice.ui.platform.elapsedRealtimeMs
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-process, observable VPN connection status.
 */
object VpnStatusRepository {

    private val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)
    val state: StateFlow<VpnConnectionState> = _state.asStateFlow()

    /**
     * Whether the service is currently running in this process. Set by
     * [markServiceRunning] and cleared by [markServiceStopped].
     */
    @Volatile
    var isServiceRunning: Boolean = false
        /**
         * Only markServiceRunning and markServiceStopped write this. It is volatile so readers on
         * other threads see the latest value.
         */
        private set

    /**
     * Latest tunnel traffic sample. Null when none is published.
     */
    private val _traffic = MutableStateFlow<TunnelTraffic?>(null)
    val traffic: StateFlow<TunnelTraffic?> = _traffic.asStateFlow()

    /**
     * Whole-session transfer totals derived from the published traffic
     * samples; null when the traffic is null.
     */
    private val _sessionTraffic = MutableStateFlow<SessionTraffic?>(null)
    val sessionTraffic: StateFlow<SessionTraffic?> = _sessionTraffic.asStateFlow()

    /**
     * The tunnel's egress public IP. Reset to null when the service stops or
     * the state becomes [VpnConnectionState.Disconnected] or
     * [VpnConnectionState.Error].
     */
    private val _exitIp = MutableStateFlow<String?>(null)
    val exitIp: StateFlow<String?> = _exitIp.asStateFlow()

    /**
     * When the current tunnel session reached [VpnConnectionState.Connected], as a
     * [elapsedRealtimeMs] value — or null while not connected.
     *
     * [compareAndSet] from null only — a repeated "Connected" must not move
     * an existing session clock.
     */
    private val _connectedSinceMs = MutableStateFlow<Long?>(null)
    val connectedSinceMs: StateFlow<Long?> = _connectedSinceMs.asStateFlow()

    /**
     * Routing the running service applied. Null until published.
     */
    private val _appliedRouting = MutableStateFlow<AppliedRouting?>(null)
    val appliedRouting: StateFlow<AppliedRouting?> = _appliedRouting.asStateFlow()

    /**
     * The per-app routing config the running tunnel was started with.
     */
    private val _appliedApps = MutableStateFlow<AppRoutingConfig?>(null)
    val appliedApps: StateFlow<AppRoutingConfig?> = _appliedApps.asStateFlow()

    /**
     * Publishes the connection state; starts the session clock on
     * [VpnConnectionState.Connected] and clears it on
     * [VpnConnectionState.Disconnected] or [VpnConnectionState.Error].
     */
    fun setState(state: VpnConnectionState) {
        _state.value = state
        // Only Disconnected and Error clear the session clock and the exit IP. Every other state
        // leaves both as they are, so a session that passes through another state and back to
        // Connected keeps its original start time.
        when (state) {
            VpnConnectionState.Connected -> _connectedSinceMs.compareAndSet(null, elapsedRealtimeMs())
            VpnConnectionState.Disconnected, is VpnConnectionState.Error -> {
                _connectedSinceMs.value = null
                // The exit IP belongs to a tunnel that no longer exists.
                _exitIp.value = null
            }
            else -> Unit
        }
    }

    /**
     * Publish the discovered egress IP (null clears it).
     */
    fun publishExitIp(ip: String?) {
        _exitIp.value = ip
    }

    fun setAppliedRouting(routing: AppliedRouting?) {
        _appliedRouting.value = routing
    }

    fun setAppliedApps(config: AppRoutingConfig?) {
        _appliedApps.value = config
    }

    /**
     * Publishes a traffic sample and folds it into the session totals;
     * null clears both.
     */
    fun publishTraffic(traffic: TunnelTraffic?) {
        _traffic.value = traffic
        // A null sample drops the totals entirely. The next non-null sample then folds into a
        // fresh SessionTraffic() rather than the previous session's totals.
        _sessionTraffic.update { session ->
            traffic?.let { (session ?: SessionTraffic()).next(it.downloadTotalBytes, it.uploadTotalBytes) }
        }
    }

    /**
     * The server key of the node the running tunnel carries.
     */
    private val _currentServerKey = MutableStateFlow<String?>(null)
    val currentServerKey: StateFlow<String?> = _currentServerKey.asStateFlow()

    fun setCurrentServerKey(key: String?) {
        _currentServerKey.value = key
    }

    /**
     * Hot-switch outcomes as one-shot events, buffered and dropping the
     * oldest when the buffer is full.
     */
    private val _switchOutcomes = MutableSharedFlow<SwitchOutcome>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val switchOutcomes: SharedFlow<SwitchOutcome> = _switchOutcomes

    fun publishSwitchOutcome(outcome: SwitchOutcome) {
        // tryEmit never suspends and, with DROP_OLDEST, always succeeds. With no subscriber,
        // though, the outcome is not buffered and is lost, so only collectors already active see
        // it.
        _switchOutcomes.tryEmit(outcome)
    }

    /**
     * Latest monitor diagnostics snapshot.
     */
    private val _monitor = MutableStateFlow<MonitorSnapshot?>(null)
    val monitor: StateFlow<MonitorSnapshot?> = _monitor.asStateFlow()

    fun publishMonitor(snapshot: MonitorSnapshot?) {
        _monitor.value = snapshot
    }

    fun markServiceRunning() {
        isServiceRunning = true
    }

    fun markServiceStopped(keepError: Boolean = false) {
        // Cleared first, so a concurrent syncIfServiceNotRunning already sees the service as
        // stopped.
        isServiceRunning = false
        _connectedSinceMs.value = null
        _exitIp.value = null
        // With keepError and a current Error, the error stays visible to observers. The clock and
        // exit IP above are cleared in both cases, so a stopped service never reports a session
        // time or an exit IP.
        if (keepError && _state.value is VpnConnectionState.Error) return
        _state.value = VpnConnectionState.Disconnected
    }

    /**
     * Resets the state to [VpnConnectionState.Disconnected] when the service
     * isn't running.
     */
    fun syncIfServiceNotRunning() {
        // A running service owns the state, so nothing is reset here.
        if (isServiceRunning) return
        if (_state.value !is VpnConnectionState.Disconnected) {
            // This goes through setState rather than assigning the value directly, so the session
            // clock and exit IP are cleared along with the state.
            setState(VpnConnectionState.Disconnected)
        }
    }
}
