package com.example.vpnservice.vpn

import com.example.vpnservice.device.WindowsDevice
import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.RoutingMode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.domain.V2rayConfigFactory
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator
import com.example.vpnservice.domain.monitor.SwitchOrigin
import com.example.vpnservice.geodata.GeoFilterConfig
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.example.vpnservice.ui.platform.elapsedRealtimeMs
import com.example.vpnservice.ui.platform.logInfo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

import kotlin.coroutines.cancellation.CancellationException
import kotlin.system.exitProcess

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// single shared client of the core
object WindowsConnection : VpnPlatform, NativeConnectActions {
    internal val scope = MainScope()
    /**
     * One thread for every core call, so start, stop and traffic reads never overlap and handle is
     * only changed from here.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val coreThread = Dispatchers.IO.limitedParallelism(1)
    private val configFactory = V2rayConfigFactory()
    internal var handle: Long = 0
    internal var systemProxySet = false
    @Volatile internal var tunnelUp = false
    @Volatile internal var appliedPort = 0
    // TUN engine in use when the tunnel or proxy was last applied: a change restarts the tunnel like a moved port
    @Volatile internal var appliedSingBox = false
    // interface the tunnel binds its outbounds to
    @Volatile internal var physicalInterface: String? = null
    private var activeNode: ProxyNode? = null
    private var commandJob: Job? = null
    internal var trafficJob: Job? = null
    private var switchDebounce: Job? = null
    internal var switchSeq = 0L
    internal var monitor: WindowsServerMonitor? = null

    private val _activeServer = MutableStateFlow<ProxyNode?>(null)
    val activeServer: StateFlow<ProxyNode?> = _activeServer.asStateFlow()

    // last screen that gave the actions: connectSelected() uses it
    private var lastViewModel: SubscriptionViewModel? = null
    private var lastSelected: () -> Int? = { null }

    override val canProbeNow: Boolean get() = true
    override val proxyTester: ProxyConnectionTester = WindowsProxyTester

    private val idleStep = MutableStateFlow<RefreshStep?>(null)
    override val connectStep: StateFlow<RefreshStep?> = idleStep.asStateFlow()

    private var exitIpJob: Job? = null

    override val tunnelDiesWithApp: Boolean = true

    private const val SWITCH_DEBOUNCE_MS = 400L
    internal const val NO_INTERFACE = "не найдено подключение к интернету"
    internal const val PROBE_URL = "https://www.gstatic.com/generate_204"
    private const val PROBE_ATTEMPTS = 3
    internal const val PROBE_TIMEOUT_MS = 8000L
    private const val SERVER_SILENT = "сервер не отвечает — попробуйте другой"
    internal const val PROXY_TAG = "proxy"
    internal const val DIRECT_TAG = "direct"
    internal val EXIT_IP_URLS = listOf("https://api.ipify.org", "https://ipv4.icanhazip.com", "https://ipv4-internet.yandex.net/api/v0/ip")
    internal val IP4 = Regex("""^(\d{1,3}\.){3}\d{1,3}$""")

    /** interface for connection tests, known only while the tunnel is up */
    internal val testInterface: String?
        get() = physicalInterface.takeIf { tunnelUp }

    /** no system VPN consent is needed */
    override fun vpnPermissionNeeded() = false

    /** disconnects only while connected or connecting */
    override fun disconnectIfActive() {
        val state = VpnStatusRepository.state.value
        if (state is VpnConnectionState.Connected || state is VpnConnectionState.Connecting) {
            disconnect()
        }
    }

    override fun forgetAccountHistory() {}

    /** nothing to prepare: a locked account is reported, otherwise the server list is shown */
    override suspend fun prepareConnect(viewModel: SubscriptionViewModel, preferredKey: String?): ConnectOutcome =
        if (viewModel.state.value.locked) ConnectOutcome.Locked else ConnectOutcome.ShownList

    override fun appConnectStarted() {}
    override fun registerApp(preparing: (() -> Boolean)?, abandoned: Boolean) {}

    /** set by requestConnect() to connect once the app has started */
    private val connectRequests = MutableStateFlow(false)
    override val connectRequested: StateFlow<Boolean> = connectRequests.asStateFlow()
    override fun consumeConnectRequest() {
        // Logged only when a request was pending.
        if (connectRequests.value) logInfo("WindowsConnection", "connecting at start (${WindowsSettings.mode.value})")
        connectRequests.value = false
    }

    fun requestConnect() { connectRequests.value = true }

    override fun reportDeviceOnce() = WindowsDevice.reportOnce()
    override fun switchToNextServer(): Deferred<AutoSwitchCoordinator.NextServer>? = monitor?.switchToNext()

    override fun runSpeedTest(): SpeedTestRequest = monitor?.runSpeedTest() ?: SpeedTestRequest.NotRunning

    override fun probeNow(): Boolean = monitor?.probeNow() ?: false

    override fun forceCloseApp() {
        shutdown()
        exitProcess(0)
    }

    override fun connectActions(viewModel: SubscriptionViewModel, selectedIndex: () -> Int?): VpnConnectActions {
        lastViewModel = viewModel
        lastSelected = selectedIndex
        val state = VpnStatusRepository.state.value
        fun node(key: String) = viewModel.resolveServerIndex(key)?.let { viewModel.getNode(it) }
        fun byIndex(index: Int) = viewModel.getNode(index)
        return VpnConnectActions(
            state,
            selectedIndex()?.let(::byIndex) != null && canStart(state),
            state is VpnConnectionState.Connecting || state is VpnConnectionState.Connected ||
                state is VpnConnectionState.Disconnecting,
            { selectedIndex()?.let { byIndex(it)?.let(::connect) } },
            { index -> byIndex(index)?.let(::connect) },
            ::disconnect,
            { index, _ -> byIndex(index)?.let { switchDebounced(ServerKey.from(it), ::node) } },
            { restart(::node) },
            { restart(::node) },
        )
    }

    /** connect to the selected server. true if a connection was started */
    fun connectSelected(): Boolean {
        val viewModel = lastViewModel ?: return false
        // false when no screen has given its actions yet or nothing is selected.
        val node = lastSelected()?.let { viewModel.getNode(it) } ?: return false
        connect(node)
        return true
    }

    /** routing changed: rebuild the running connection with it */
    internal fun reapplyRouting() {
        modeChanged()
    }

    internal fun appRoutingChanged() {
        // The running tunnel takes the new app list from the helper; a rebuild would not resend it.
        scope.launch { withContext(coreThread) { applyAppRouting() } }
    }

    /** rebuilds the running connection in the current mode */
    internal fun modeChanged() {
        val state = VpnStatusRepository.state.value
        // Only a running or starting connection is rebuilt. Otherwise the new mode applies at the
        // next connect.
        if (state != VpnConnectionState.Connected && state != VpnConnectionState.Connecting) return
        val node = activeNode ?: return
        VpnStatusRepository.setState(VpnConnectionState.Connecting)
        run(node, switching = false)
    }

    internal fun refreshExitIp() {
        // The older lookup is cancelled so it cannot publish after the reset below.
        exitIpJob?.cancel()
        VpnStatusRepository.publishExitIp(null)
        // asked through the core's local port while it runs, so the answer is the exit address
        exitIpJob = scope.launch(Dispatchers.IO) { fetchExitIp() }
    }

    /** clears a system proxy left behind by a session that did not shut down */
    fun repairOnStart() {
        scope.launch {
            // Runs on coreThread so it cannot overlap a core start that sets the proxy.
            withContext(coreThread + NonCancellable) { WindowsSystemProxy.clear() }
        }
    }

    /** blocking teardown, so the core is stopped before the process exits */
    fun shutdown() {
        // Blocks the caller until the core is stopped, even if called from the main thread.
        runBlocking {
            switchDebounce?.cancel()
            // Not joined: a run resumes on the main thread, which this call may be blocking. Its
            // core calls run on coreThread, so the stopAll() below waits for one under way and
            // sees the handle it set.
            commandJob?.cancel()
            trafficJob?.cancel()
            stopMonitor()
            stopWithTimeout()
        }
    }

    private fun canStart(state: VpnConnectionState) =
        state is VpnConnectionState.Disconnected || state is VpnConnectionState.Error

    internal fun connect(node: ProxyNode) {
        // Only from Disconnected or Error. Repeated clicks while connecting are ignored.
        if (!canStart(VpnStatusRepository.state.value)) return
        // the session is marked running before the tunnel is up
        VpnStatusRepository.markServiceRunning()
        VpnStatusRepository.setState(VpnConnectionState.Connecting)
        run(node, switching = false)
    }

    /** monitor: live switch of the current server. null if a connect/disconnect is underway or the current server no longer matches */
    internal fun monitorSwitch(fromKey: String?, node: ProxyNode): Long? {
        val state = VpnStatusRepository.state.value
        // A monitor switch is only made while Connected and still on the server the monitor was
        // checking.
        if (state != VpnConnectionState.Connected) return null
        if (VpnStatusRepository.currentServerKey.value != fromKey) return null
        // Each monitor switch gets a new number, which is returned to the caller.
        val seq = ++switchSeq
        run(node, switching = true, origin = SwitchOrigin.Monitor, seq = seq, previous = activeNode)
        return seq
    }

    internal fun run(
        node: ProxyNode,
        switching: Boolean,
        origin: SwitchOrigin = SwitchOrigin.User,
        seq: Long? = null,
        previous: ProxyNode? = null,
    ) {
        val key = ServerKey.from(node)
        activeNode = node
        _activeServer.value = node
        commandJob?.cancel()
        commandJob = scope.launch {
            try {
                applyConnection(previous, node, seq, key, origin, switching)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e.message ?: "connection error")
            }
        }
    }

    /** probes through the core; true as soon as one attempt gets an answer */
    internal suspend fun serverAnswers(): Boolean {
        // Up to 3 attempts, each with 8 s to connect and 8 s to read.
        repeat(PROBE_ATTEMPTS) {
            val ms = withContext(Dispatchers.IO) {
                val startedAt = elapsedRealtimeMs()
                try {
                    val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", WindowsSettings.proxyPort.value))
                    val connection = URL(PROBE_URL).openConnection(proxy) as HttpURLConnection
                    connection.connectTimeout = PROBE_TIMEOUT_MS.toInt()
                    connection.readTimeout = PROBE_TIMEOUT_MS.toInt()
                    try {
                        // Only a 204 counts as an answer. Any other code or an IOException uses up
                        // one attempt.
                        if (connection.responseCode == 204) elapsedRealtimeMs() - startedAt else -1L
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: IOException) {
                    -1L
                }
            }
            if (ms >= 0) return true
        }
        return false
    }

    /** teardown; callers run it on coreThread */
    internal fun stopAll() {
        // The system proxy and the tunnel go before the core, so traffic is not left pointed at a
        // port with nothing behind it.
        if (systemProxySet) {
            WindowsSystemProxy.clear(); systemProxySet = false
        }
        if (tunnelUp) {
            WindowsTun.stop(); tunnelUp = false
            VpnStatusRepository.setAppliedApps(null)
        }
        if (handle != 0L) {
            WindowsCore.stop(handle); handle = 0
        }
    }

    fun disconnect() {
        switchDebounce?.cancel()
        val state = VpnStatusRepository.state.value
        // Connected, Connecting and Disconnecting go on. Disconnected and Error have nothing to
        // stop.
        if (state == VpnConnectionState.Disconnected || state is VpnConnectionState.Error) return
        // stop the connect process, otherwise off+on on fast clicks interfere with each other
        commandJob?.cancel()
        trafficJob?.cancel()
        VpnStatusRepository.setState(VpnConnectionState.Disconnecting)
        // With no active node, modeChanged() has nothing to rebuild.
        activeNode = null
        _activeServer.value = null
        stopMonitor()
        commandJob = scope.launch {
            withContext(coreThread + NonCancellable) { stopAll() }
            VpnStatusRepository.publishTraffic(null)
            VpnStatusRepository.setCurrentServerKey(null)
            VpnStatusRepository.setAppliedRouting(null)
            VpnStatusRepository.setState(VpnConnectionState.Disconnected)
            VpnStatusRepository.markServiceStopped(false)
        }
    }

    internal suspend fun fail(error: String) {
        stopMonitor()
        trafficJob?.cancel()
        activeNode = null
        _activeServer.value = null
        withContext(coreThread + NonCancellable) { stopAll() }
        VpnStatusRepository.publishTraffic(null)
        VpnStatusRepository.setCurrentServerKey(null)
        // a failed connect may have set appliedRouting
        VpnStatusRepository.setAppliedRouting(null)
        // Port-bind failures are reworded to name the port. Other messages pass through.
        VpnStatusRepository.setState(VpnConnectionState.Error(startErrorText(error)))
        VpnStatusRepository.markServiceStopped(true)
    }

    private fun stopMonitor() {
        monitor?.stop()
        monitor = null
    }

    /** quick successive picks end in one switch, to the last one */
    private fun switchDebounced(key: String, nodeOf: (String) -> ProxyNode?) {
        switchDebounce?.cancel()
        switchDebounce = scope.launch {
            // Example: three picks within 400 ms give one run, to the last pick.
            delay(SWITCH_DEBOUNCE_MS)
            if (VpnStatusRepository.state.value != VpnConnectionState.Connected) return@launch
            // Already on that server, so no switch is made.
            if (VpnStatusRepository.currentServerKey.value == key) return@launch
            val node = nodeOf(key) ?: return@launch
            run(node, switching = true, previous = activeNode)
        }
    }

    /** reconnects to the current server while connected */
    private fun restart(nodeOf: (String) -> ProxyNode?) {
        if (VpnStatusRepository.state.value != VpnConnectionState.Connected) return
        val key = VpnStatusRepository.currentServerKey.value ?: return
        val node = nodeOf(key) ?: return
        VpnStatusRepository.setState(VpnConnectionState.Connecting)
        run(node, switching = false)
    }

    internal suspend fun trafficLoop() {
        var downloadCarried = 0L
        var uploadCarried = 0L
        var lastDown = 0L
        var lastUp = 0L
        var lastAtMs = elapsedRealtimeMs()
        // The first sample comes one second after start, so the first rate covers a real interval.
        delay(1000)
        while (true) {
            // This call can be cancelled, so cancelling trafficJob ends the loop here.
            val traffic = withContext(coreThread) { readProxyTraffic() }
            if (traffic != null) {
                // Negative counters count as zero in the sums. Each is published as null below.
                val up = traffic.proxyUplink.atLeastZero() + traffic.directUplink.atLeastZero()
                val down = traffic.proxyDownlink.atLeastZero() + traffic.directDownlink.atLeastZero()
                // the core's counters start over: carry the old totals so they keep growing
                if (up < lastUp || down < lastDown) {
                    uploadCarried += lastUp; downloadCarried += lastDown
                    lastUp = 0; lastDown = 0
                }
                // rates over the real elapsed time, not a fixed second
                val now = elapsedRealtimeMs()
                // At least 1 ms keeps the division finite. Example: 1500 ms and 3000 new bytes
                // give 1.5 s and 2000 bytes per second.
                val dtSeconds = (now - lastAtMs).coerceAtLeast(1L) / 1000.0
                VpnStatusRepository.publishTraffic(
                    TunnelTraffic(
                        now,
                        ((up - lastUp) / dtSeconds).toLong(),
                        ((down - lastDown) / dtSeconds).toLong(),
                        uploadCarried + up,
                        downloadCarried + down,
                        null,
                        traffic.proxyUplink.takeIf { it >= 0 },
                        traffic.proxyDownlink.takeIf { it >= 0 },
                        traffic.directUplink.takeIf { it >= 0 },
                        traffic.directDownlink.takeIf { it >= 0 },
                    ),
                )
                lastUp = up
                lastDown = down
                lastAtMs = now
            }
            delay(1000)
        }
    }

    /** core bind errors name the busy port */
    private fun startErrorText(error: String): String =
        if (error.contains("address already in use", ignoreCase = true) ||
            error.contains("only one usage of each socket address", ignoreCase = true) ||
            error.contains("bind:", ignoreCase = true)
        ) "порт ${WindowsSettings.proxyPort.value} занят другой программой"
        else error

    private fun Long.atLeastZero() = maxOf(0L, this)

    /** config for system-proxy mode */
    internal fun proxyModeConfig(node: ProxyNode, routing: GeoFilterConfig?): String =
        configFactory.buildConfig(
            node,
            routing?.mode ?: RoutingMode.ONLY_BLOCKED,
            routing?.enabledFilterIds ?: emptySet(),
            WindowsSettings.proxyPort.value,
            outboundStats = routing != null,
        )

    /** config for tunnel mode, outbounds bound to the physical interface */
    internal fun tunnelModeConfig(node: ProxyNode, routing: GeoFilterConfig?, iface: String): String {
        // Without routing, the test config in tunnel mode plus outbound stats. With routing, the
        // full routing config without server domains. Either way, outbounds are bound to iface.
        val base = if (routing == null) withOutboundStats(
            configFactory.buildTestConfig(
                node,
                WindowsSettings.proxyPort.value,
                allowInsecure = false,
                tunnelMode = true,
            ),
        ) else configFactory.buildConfig(
            node,
            routing.mode,
            routing.enabledFilterIds,
            WindowsSettings.proxyPort.value,
            allowInsecure = false,
            includeServerDomains = false,
            outboundStats = true,
        )
        return bindOutbounds(base, iface)
    }
}
