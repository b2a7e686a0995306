package com.example.vpnservice.presentation

import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.di.ServerCatalog
import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.domain.getMarkers
import com.example.vpnservice.network.WhitelistCheck
import com.example.vpnservice.servers.AutoSelect
import com.example.vpnservice.ui.platform.logInfo
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * The subscription's server list and the server test. The list comes from [catalog] — the same
 * one the server monitor reads — so keys agree everywhere. [refresh] shows the cached list, then
 * the one fetched from the subscription link.
 */
class SubscriptionViewModel(private val catalog: ServerCatalog = AppContainer.serverCatalog) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    private val _state = MutableStateFlow(SubscriptionState())
    val state: StateFlow<SubscriptionState> = _state.asStateFlow()

    private var nodes: List<ProxyNode> = emptyList()
    private var testJob: Job? = null
    /** Bumped by every reload and test start: updates of an older run are dropped. */
    private var run = 0

    /** Shows the cached list, then the fresh one; a failed fetch keeps what is shown. */
    suspend fun refresh() {
        try {
            // An unreadable cache is skipped: it must not keep the fresh list from loading.
            runCatching { catalog.cached() }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.let(::show)
            show(catalog.refresh())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logInfo(TAG, "server list not loaded: ${e.message}")
            edit(null) { if (it.status == SubscriptionStatus.Idle) it.copy(status = SubscriptionStatus.Error("${e.message}")) else it }
        }
    }

    /** Publishes a list and its plan; a running test is cancelled and the status is Loaded. */
    private fun show(snapshot: ServerCatalog.Snapshot) = synchronized(lock) {
        testJob?.cancel()
        run++
        nodes = snapshot.nodes
        val plan = SubscriptionInfo(snapshot.status, snapshot.expiresAtMs)
        _state.value = SubscriptionState(
            status = SubscriptionStatus.Loaded,
            servers = nodes.map { it.name },
            serverKeys = nodes.map(ServerKey::from),
            serverTests = List(nodes.size) { ServerTestInfo() },
            account = AccountUiState(plan, snapshot.expiresAtMs),
        )
    }

    fun getNode(index: Int): ProxyNode? = synchronized(lock) { nodes.getOrNull(index) }

    fun resolveServerIndex(key: String): Int? = synchronized(lock) {
        nodes.indexOfFirst { ServerKey.from(it) == key }.takeIf { it >= 0 }
    }

    /**
     * The working server (Success with a proxy latency, not excluded) with the lowest latency;
     * with [preferRecommended], among the recommended ones when any of them works. Ties go to the
     * lower index; null when none works.
     */
    fun findBestServerIndex(preferRecommended: Boolean, isExcluded: (ProxyNode) -> Boolean): Int? {
        val (list, tests) = synchronized(lock) { nodes to _state.value.serverTests }
        val working = list.indices.filter { i ->
            tests.getOrNull(i)?.let { it.status == ServerTestStatus.Success && it.proxyLatencyMs != null } == true &&
                !isExcluded(list[i])
        }
        val recommended = working.filter { list[it].getMarkers().recommended }
        return (if (preferRecommended && recommended.isNotEmpty()) recommended else working)
            .minByOrNull { tests[it].proxyLatencyMs!! }
    }

    /**
     * Tests every server, publishing each result as it comes: first a TCP ping of each port
     * (then quickPassDone), then, with [useProxy], a request through the server with [proxyTester]
     * — not-excluded servers first, recommended first with [prioritizeRecommended], then by TCP
     * ping. [maxRetries] caps the servers tried through the proxy; the others end Pending with the
     * error "skipped". [preciseTest] gives each try the full timeout. Without a proxy pass the TCP
     * ping alone decides. [handleAutoSelection] publishes the auto-select progress text.
     * Returns at once with the status Testing; a running test is cancelled.
     */
    fun testAllServers(
        handleAutoSelection: Boolean = false,
        proxyTester: ProxyConnectionTester?,
        useProxy: Boolean = true,
        maxRetries: Int? = null,
        prioritizeRecommended: Boolean = true,
        isExcluded: (ProxyNode) -> Boolean = { false },
        preciseTest: Boolean = false,
    ) {
        synchronized(lock) {
            testJob?.cancel()
            val current = ++run
            val list = nodes
            _state.value = _state.value.copy(
                status = SubscriptionStatus.Testing,
                quickPassDone = false,
                serverTests = List(list.size) { ServerTestInfo() },
                testProgress = null,
            )
            val progress: (String) -> Unit = { text -> if (handleAutoSelection) edit(current) { it.copy(testProgress = text) } }
            testJob = scope.launch {
                try {
                    tcpPass(current, list, progress)
                    if (useProxy && proxyTester != null) {
                        proxyPass(current, list, proxyTester, maxRetries, prioritizeRecommended, isExcluded, preciseTest, progress)
                    } else {
                        edit(current) { s ->
                            s.copy(serverTests = s.serverTests.map {
                                if (it.tcpPingMs != null) it.copy(status = ServerTestStatus.Success)
                                else it.copy(status = ServerTestStatus.Failed, error = "unreachable")
                            })
                        }
                    }
                    edit(current) { it.copy(status = SubscriptionStatus.TestingComplete, testProgress = null) }
                    val done = _state.value
                    if (done.status == SubscriptionStatus.TestingComplete) {
                        WhitelistCheck.onServersTested(done.serverTests) { AutoSelect.isWhitelistServer(done.servers[it]) }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logInfo(TAG, "server test failed: ${e.message}")
                    edit(current) { it.copy(status = SubscriptionStatus.Error("${e.message}"), testProgress = null) }
                }
            }
        }
    }

    private suspend fun tcpPass(current: Int, list: List<ProxyNode>, progress: (String) -> Unit) {
        val done = AtomicInteger()
        progress("TCP ping 0/${list.size}")
        coroutineScope {
            list.forEachIndexed { index, node ->
                launch(TCP_DISPATCHER) {
                    val ms = tcpPing(node)
                    edit(current) { it.withTest(index) { t -> t.copy(tcpPingMs = ms) } }
                    progress("TCP ping ${done.incrementAndGet()}/${list.size}")
                }
            }
        }
        edit(current) { it.copy(quickPassDone = true) }
    }

    private suspend fun proxyPass(
        current: Int,
        list: List<ProxyNode>,
        tester: ProxyConnectionTester,
        maxRetries: Int?,
        prioritizeRecommended: Boolean,
        isExcluded: (ProxyNode) -> Boolean,
        preciseTest: Boolean,
        progress: (String) -> Unit,
    ) {
        val pings = _state.value.serverTests
        val order = list.indices.sortedWith(
            compareBy<Int>({ isExcluded(list[it]) }, { !(prioritizeRecommended && list[it].getMarkers().recommended) })
                .thenBy { pings.getOrNull(it)?.tcpPingMs ?: Long.MAX_VALUE }
        )
        val tried = order.take(maxRetries ?: order.size)
        edit(current) { s -> order.drop(tried.size).fold(s) { acc, i -> acc.withTest(i) { it.copy(error = "skipped") } } }
        val timeoutMs = if (preciseTest) PRECISE_TIMEOUT_MS else QUICK_TIMEOUT_MS
        val done = AtomicInteger()
        val slots = Semaphore(PROXY_PARALLEL)
        progress("VPN test 0/${tried.size}")
        coroutineScope {
            for (index in tried) launch {
                slots.withPermit {
                    edit(current) { it.withTest(index) { t -> t.copy(status = ServerTestStatus.Testing) } }
                    val ms = tester.measureProxyLatency(list[index], timeoutMs)
                    edit(current) {
                        it.withTest(index) { t ->
                            if (ms != null) t.copy(status = ServerTestStatus.Success, proxyLatencyMs = ms, error = null)
                            else t.copy(status = ServerTestStatus.Failed, error = "no answer in $timeoutMs ms")
                        }
                    }
                    progress("VPN test ${done.incrementAndGet()}/${tried.size}")
                }
            }
        }
    }

    /** Applies [change] unless a reload or a newer test has begun since run [current] (null: always). */
    private fun edit(current: Int?, change: (SubscriptionState) -> SubscriptionState) = synchronized(lock) {
        if (current == null || current == run) _state.value = change(_state.value)
    }

    private fun SubscriptionState.withTest(index: Int, change: (ServerTestInfo) -> ServerTestInfo) =
        copy(serverTests = serverTests.mapIndexed { i, t -> if (i == index) change(t) else t })

    /** Time to open a TCP connection to the server's port, or null when it fails. */
    private suspend fun tcpPing(node: ProxyNode): Long? = withContext(TCP_DISPATCHER) {
        runCatching {
            val start = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(node.host, node.port), TCP_TIMEOUT_MS) }
            (System.nanoTime() - start) / 1_000_000
        }.getOrNull()
    }

    private companion object {
        const val TAG = "SubscriptionViewModel"
        const val TCP_TIMEOUT_MS = 2_000
        const val QUICK_TIMEOUT_MS = 3_000L
        /** Full length: a timeout this long counts as a real failure in the quality reports. */
        const val PRECISE_TIMEOUT_MS = 6_000L
        const val PROXY_PARALLEL = 4
        val TCP_DISPATCHER = Dispatchers.IO.limitedParallelism(16)
    }
}
