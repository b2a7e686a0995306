package com.example.vpnservice.vpn

import com.example.vpnservice.data.mobile.QualityNode
import com.example.vpnservice.data.mobile.QualityReporter
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.platform.ErrorReporter
import com.example.vpnservice.ui.platform.logInfo
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Network quality reports: every conclusive server test becomes a sample of the current network and
 * its public addresses, kept by [AppContainer.qualityReports], saved shortly after and sent to the
 * backend when due.
 */
object WindowsQualityReports {
    /** The network a test ran on: [key] is local (iface, kind, traits), [id] its hash sent to the backend. */
    class CurrentNetwork(val id: String, val kind: String, val key: String)

    /** The public addresses seen on the network with [key], looked up at [atMs]. */
    class KnownIp(val key: String, val ip4: String?, val ip6: String?, val atMs: Long)

    val IP4_URLS = listOf("https://api.ipify.org", "https://ipv4.icanhazip.com")
    val IP6_URLS = listOf("https://api6.ipify.org", "https://ipv6.icanhazip.com")

    private const val ADDRESS_TTL_MS = 10 * 60_000L
    // A lookup that found nothing is retried sooner.
    private const val NO_ADDRESS_TTL_MS = 60_000L
    private const val SEND_EVERY_MS = 6 * 60 * 60_000L
    private const val SEND_BATCH = 100

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + ReportingExceptionHandler())
    private val started = AtomicBoolean()
    private val sending = AtomicInteger()
    private val addressLock = Mutex()
    private var known: KnownIp? = null
    private var persistJob: Job? = null

    private val _status = MutableStateFlow(WindowsQualityStatus())
    val status: StateFlow<WindowsQualityStatus> = _status.asStateFlow()

    /** Starts the send loop once; later calls do nothing. */
    fun init() {
        if (started.compareAndSet(false, true)) scope.launch { runQualityLoop() }
    }

    fun epoch(): Int = AppContainer.qualityReports.epoch

    /** Records a test of [node] in the background; returns at once. */
    fun record(node: ProxyNode, latencyMs: Long?, epoch: Int) {
        val atMs = System.currentTimeMillis()
        scope.launch { recordQualitySample(latencyMs, atMs, node, epoch) }
    }

    fun refreshStatus() {
        val reports = AppContainer.qualityReports
        // Read and published under one lock, so an older reading never overwrites a newer one.
        synchronized(_status) {
            _status.value = WindowsQualityStatus(reports.pendingCount, reports.lastSentAtMs, sending.get() > 0)
        }
    }

    /** Due when samples wait and either many do or the last send is [SEND_EVERY_MS] old (or never was). */
    internal fun due(waiting: Int, lastSentAtMs: Long?, nowMs: Long): Boolean =
        waiting > 0 && (waiting >= SEND_BATCH || lastSentAtMs == null || nowMs - lastSentAtMs !in 0 until SEND_EVERY_MS)

    suspend fun sendIfDue() {
        val reports = AppContainer.qualityReports
        if (due(reports.pendingCount, reports.lastSentAtMs, System.currentTimeMillis())) send()
    }

    /** Sends the waiting samples now, then saves what is left. */
    suspend fun send(): QualityReporter.Result {
        sending.incrementAndGet()
        refreshStatus()
        try {
            val result = AppContainer.qualityReports.send()
            logInfo("WindowsQualityReports", "send: $result")
            runCatching { AppContainer.qualityReports.persist() }.onFailure(::report)
            return result
        } finally {
            sending.decrementAndGet()
            refreshStatus()
        }
    }

    fun report(error: Throwable) {
        logInfo("WindowsQualityReports", "error: $error")
        ErrorReporter.captureException(error)
    }

    /** Saves in about five seconds; a save already waiting covers this call too. */
    fun schedulePersist() {
        synchronized(this) {
            if (persistJob?.isActive != true) persistJob = scope.launch { schedulePersistLater() }
        }
    }

    fun currentNetwork(): CurrentNetwork? {
        val network = currentCoreNetwork()?.takeIf { it.iface.isNotEmpty() } ?: return null
        val key = (listOf(network.iface, network.kind) + network.traits.sorted()).joinToString("|")
        val hash = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        return CurrentNetwork(hash.take(8).joinToString("") { "%02x".format(it) }, network.kind, key)
    }

    /** A success always counts; a failure only when the network itself reached the internet then. */
    suspend fun counts(net: CurrentNetwork, latencyMs: Long?, atMs: Long): Boolean =
        latencyMs != null || addressAt(net, atMs).let { it.ip4 != null || it.ip6 != null }

    suspend fun addressOn(net: CurrentNetwork): KnownIp = addressAt(net, System.currentTimeMillis())

    // One lookup at a time, so parallel tests share it.
    private suspend fun addressAt(net: CurrentNetwork, atMs: Long): KnownIp = addressLock.withLock {
        known?.takeIf {
            val ttl = if (it.ip4 == null && it.ip6 == null) NO_ADDRESS_TTL_MS else ADDRESS_TTL_MS
            it.key == net.key && abs(atMs - it.atMs) < ttl
        } ?: withContext(Dispatchers.IO) { knownIp(net, atMs) }.also { known = it }
    }

    /** The first valid address of [family] (4 or 6) that one of [urls] returns, fetched by the core itself. */
    fun firstIp(urls: List<String>, family: Int): String? = urls.firstNotNullOfOrNull { url ->
        WindowsCore.fetch(url, family)?.trim()?.takeIf { if (family == 6) isIp6(it) else WindowsConnection.IP4.matches(it) }
    }

    private fun isIp6(text: String) = ':' in text && text.all { it == ':' || it.lowercaseChar() in "0123456789abcdef" }

    fun toQualityNode(node: ProxyNode): QualityNode = QualityNode(ServerKey.from(node), node.name, node.host, node.port)
}
