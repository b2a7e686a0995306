/*
 * Supervises one running tunnel session from start() to stop(). A probe loop measures latency
 * through the local proxy and passes each result to the coordinator. The coordinator's verdicts
 * return through Effects and are folded into a MonitorSnapshot that is published to
 * VpnStatusRepository. A separate maintenance loop looks for a faster server and runs scheduled
 * speed tests, sharing the coordinator's heavyWork mutex with user-started tests. Server changes
 * arrive in onServerChanged, which resets the snapshot and bumps coreGeneration so that probe
 * results from the old tunnel are dropped.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.domain.HysteriaNode
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.FasterCheck
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.NextServer
import com.example.vpnservice.domain.monitor.AutoSwitchPolicy.Verdict
import com.example.vpnservice.domain.monitor.MonitorSnapshot
import com.example.vpnservice.domain.monitor.SwitchEvent
import com.example.vpnservice.domain.monitor.TunnelHealth
import com.example.vpnservice.servers.SelectedServerStore
import com.example.vpnservice.ui.platform.elapsedRealtimeMs
import com.example.vpnservice.ui.platform.logInfo
import com.example.vpnservice.vpn.monitor.AutoSwitchSettings
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Watches the running tunnel: probes it, lets [AutoSwitchCoordinator] switch servers on
 * failure, and runs periodic faster-server checks and scheduled speed tests.
 */
@Suppress("StringLiteralDuplication")
class WindowsServerMonitor(initialKey: String?) {

    /**
     * SupervisorJob keeps one failing child from cancelling the loops beside it; the handler only
     * logs exceptions that escape a launched coroutine.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { context, throwable ->
            logInfo(TAG, "caught $throwable in $context")
        },
    )

    private val settings = AutoSwitchSettings
    private val selectedServerStore = SelectedServerStore()
    /**
     * Captured once at construction; sessionStillValid compares against it so that no server key
     * is saved after logout or after the session changes.
     */
    private val sessionId = AppContainer.authSession.currentSessionId

    /**
     * Guards stopped, snapshot, speedTestJob and nextServerJob; update() and the public entry
     * points read stopped under it.
     */
    private val lock = Any()
    private var stopped = false
    private var snapshot = MonitorSnapshot(currentServerKey = initialKey, autoEnabled = settings.enabled.value)
    private var speedTestJob: Job? = null
    private var nextServerJob: Deferred<NextServer>? = null
    @Volatile internal var nodesByKey: Map<String, ProxyNode> = emptyMap()
    @Volatile private var currentName: String? = null

    private val startedAt = elapsedRealtimeMs()
    /**
     * Time of the next due probe. Long.MAX_VALUE means a probe is running and nothing is scheduled
     * yet; probeBy only ever moves this earlier.
     */
    private val nextProbeAt = AtomicLong(startedAt + FIRST_PROBE_DELAY_MS)
    /**
     * Bumped whenever the tunnel changes or restarts; a probe compares the value it started with
     * and drops its result if the value has moved.
     */
    private val coreGeneration = AtomicInteger(0)
    /**
     * Conflated, so any number of wakeups sent before the loop next waits collapse into a single
     * receive.
     */
    private val probeWakeups = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var nextFasterCheckAt = startedAt + FASTER_CHECK_INTERVAL_MS
    @Volatile private var nextAutoSpeedTestAt = startedAt + FIRST_AUTO_SPEED_TEST_DELAY_MS
    /**
     * The Hysteria key whose probes began failing, with the elapsed-real-time of its first
     * failure; only the probe loop touches it.
     */
    private var failingSince: Pair<String, Long>? = null
    @Volatile internal var onMobileNetwork = false

    /**
     * The coordinator makes the switching decisions; it performs a switch by calling requestSwitch
     * and reports its state through Effects.
     */
    internal val coordinator = AutoSwitchCoordinator(
        initialKey = initialKey,
        servers = CoordinatorServers(this),
        switcher = { fromKey, toKey -> requestSwitch(fromKey, toKey) },
        effects = Effects(),
        isAutoEnabled = { settings.enabled.value },
        clock = { elapsedRealtimeMs() },
        config = AutoSwitchCoordinator.Config(
            probeRetryMs = PROBE_RETRY_MS,
            downProbeIntervalMs = DOWN_PROBE_INTERVAL_MS,
        ),
        activeConnectionKey = { VpnStatusRepository.currentServerKey.value },
    )

    /**
     * The outcome collector is launched UNDISPATCHED, so it starts collecting on the calling
     * thread before the other loops are launched.
     */
    fun start() {
        VpnStatusRepository.publishMonitor(snapshot)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            VpnStatusRepository.switchOutcomes.collect(OutcomeCollector(this@WindowsServerMonitor))
        }
        // Fills nodesByKey and the display name for the initial key.
        scope.launch { resolveCurrentName(coordinator.currentKey) }
        scope.launch { probeLoop() }
        scope.launch { maintenanceLoop() }
        scope.launch { watchSettings() }
    }

    /**
     * A second call returns at the flag. Publishing null inside the lock means no later update()
     * can republish, because update() checks stopped under the same lock.
     */
    fun stop() {
        synchronized(lock) {
            if (stopped) return
            stopped = true
            VpnStatusRepository.publishMonitor(null)
        }
        scope.cancel()
    }

    /** The connection came up on [key]; the coordinator follows it. */
    fun onTunnelUp(key: String?) {
        scope.launch { coordinator.follow(key) }
    }

    /**
     * A running test reports Started rather than starting a second one. Busy means other heavy
     * coordinator work holds the mutex. A test launched here waits for that mutex instead of
     * skipping.
     */
    fun runSpeedTest(): SpeedTestRequest {
        synchronized(lock) {
            if (stopped) return SpeedTestRequest.NotRunning
            when {
                speedTestJob?.isActive == true -> return SpeedTestRequest.Started
                coordinator.heavyWork.isLocked -> return SpeedTestRequest.Busy
            }
            // The job is stored under the lock, so the next call sees it as active.
            speedTestJob = scope.launch { speedTest(waitForOtherWork = true) }
            return SpeedTestRequest.Started
        }
    }

    /** Probes the active tunnel right now. */
    fun probeNow(): Boolean {
        if (synchronized(lock) { stopped }) return false
        // The flag is cleared in the probe loop's finally block once the probe ends.
        update { it.copy(isProbing = true) }
        // Moves the schedule to now and wakes the loop; a probe already in flight is not
        // interrupted.
        probeBy(elapsedRealtimeMs())
        return true
    }

    /**
     * Switches to the next server; overlapping calls share the switch in progress.
     * Null once the monitor is stopped.
     */
    fun switchToNext(): Deferred<NextServer>? {
        synchronized(lock) {
            if (stopped) return null
            // Hands back the in-flight Deferred, so concurrent callers await the same switch
            // instead of starting another.
            nextServerJob?.takeIf { it.isActive }?.let { return it }
            val job = scope.async {
                coordinator.switchToNext().also { logInfo(TAG, "next server: $it") }
            }
            nextServerJob = job
            return job
        }
    }

    // ---- the probe loop ----

    private suspend fun probeLoop() {
        while (true) {
            // A probeBy call during the wait sends a wakeup, so the loop recomputes its wait
            // against the earlier time.
            val waitMs = nextProbeAt.get() - elapsedRealtimeMs()
            if (waitMs > 0) {
                withTimeoutOrNull(waitMs) { probeWakeups.receive() }
                continue
            }
            val gen = coreGeneration.get()
            // Marks the probe as running. A probeBy during the probe lowers this value, and the
            // compareAndSet after the probe then leaves that earlier time in place.
            nextProbeAt.set(Long.MAX_VALUE)
            try {
                survive("probe") {
                    val key = coordinator.currentKey
                    val latency = probe()
                    // A server change or core restart during the probe means the result belongs to
                    // the old tunnel, so it is discarded before it reaches the coordinator.
                    if (key != coordinator.currentKey || gen != coreGeneration.get()) return@survive
                    // a Hysteria tunnel may still be redialing: probe again soon instead of
                    // counting the failure
                    if (redialing(key, latency == null)) {
                        logInfo(TAG, "probe failed on Hysteria: its connection may be stale, probing again while it redials")
                        probeBy(elapsedRealtimeMs() + HYSTERIA_REPROBE_MS)
                        return@survive
                    }
                    // Example: a Hysteria key first fails at t=0 and fails again at t=14000, which
                    // only reprobes 2000 ms later. A failure at t=16000 is past 15000, so it goes
                    // to onTrafficDead. A failure on any other node type reaches onProbe with a
                    // null latency.
                    val next = if (latency == null && failedPastRedial(key)) {
                        coordinator.onTrafficDead(key, true, PROBE_INTERVAL_MS)
                    } else {
                        coordinator.onProbe(key, latency, true, PROBE_INTERVAL_MS)
                    }
                    // The coordinator's next delay wins; a null falls back to one second.
                    probeBy(elapsedRealtimeMs() + (next ?: FIRST_PROBE_DELAY_MS))
                }
            } finally {
                update { if (it.isProbing) it.copy(isProbing = false) else it }
            }
            // Takes effect only when nothing set a time during the probe, for example when the
            // result was discarded; the next probe is then 180000 ms out.
            nextProbeAt.compareAndSet(Long.MAX_VALUE, elapsedRealtimeMs() + PROBE_INTERVAL_MS)
        }
    }

    /** Probe through the local proxy; latency in ms, null on failure. */
    private suspend fun probe(): Long? = withContext(Dispatchers.IO) { probeLatency() }

    /**
     * A failing probe on a Hysteria tunnel is not counted for [HYSTERIA_REDIAL_MS] after its
     * first failure, while the tunnel redials.
     */
    private fun redialing(key: String?, failed: Boolean): Boolean {
        // A success, a null key or a non-Hysteria node clears the window, so the next failure
        // starts a fresh 15000 ms grace period.
        if (!failed || key == null || nodesByKey[key] !is HysteriaNode) {
            failingSince = null
            return false
        }
        // The window starts at the first failure for this key; a failure on a different key
        // restarts it.
        val since = failingSince?.takeIf { it.first == key }?.second
            ?: elapsedRealtimeMs().also { failingSince = key to it }
        return elapsedRealtimeMs() - since < HYSTERIA_REDIAL_MS
    }

    /**
     * True once the grace window for this key has run out, because the recorded failure stays in
     * place until a success clears it.
     */
    private fun failedPastRedial(key: String?): Boolean {
        val failing = failingSince ?: return false
        return key != null && failing.first == key
    }

    /**
     * Lock-free minimum: retries the compareAndSet until it lowers the time or finds an earlier
     * time already set. Example: with the next probe at now+180000, an atMs of now+2000 lowers it
     * and wakes the loop, while now+200000 returns without a wakeup.
     */
    private fun probeBy(atMs: Long) {
        while (true) {
            val prev = nextProbeAt.get()
            if (atMs >= prev) return
            if (nextProbeAt.compareAndSet(prev, atMs)) break
        }
        probeWakeups.trySend(Unit)
    }

    // ---- maintenance: faster-server checks + scheduled speed tests ----

    private suspend fun maintenanceLoop() {
        while (true) {
            // Due times are checked once per 60000 ms tick, so a check can run up to a minute
            // after it falls due.
            delay(MAINTENANCE_TICK_MS)
            survive("maintenance") {
                val now = elapsedRealtimeMs()
                if (now >= nextFasterCheckAt) checkForFasterServer()
                // A scheduled test is skipped while a user-started test is active. Inside
                // speedTest it also gives up if the heavyWork mutex is already held.
                if (now >= nextAutoSpeedTestAt && synchronized(lock) { speedTestJob?.isActive != true } == true) {
                    speedTest(waitForOtherWork = false)
                }
            }
        }
    }

    private suspend fun checkForFasterServer() {
        val result = coordinator.checkForFaster()
        // NotWorth and NotRun leave the due time in the past, so the check is retried on the next
        // tick; the other results push it 30 minutes out.
        if (result != FasterCheck.NotWorth && result != FasterCheck.NotRun) {
            nextFasterCheckAt = elapsedRealtimeMs() + FASTER_CHECK_INTERVAL_MS
        }
        when (result) {
            FasterCheck.NotWorth, FasterCheck.NoneFaster -> update {
                // Clears only the Slow badge; the other health states come from probe verdicts.
                if (it.health == TunnelHealth.Slow) it.copy(health = TunnelHealth.Healthy) else it
            }
            FasterCheck.SlowStaying -> update { it.copy(health = TunnelHealth.Slow) }
            // Switched: applyServerChange already reset health to Unknown
            else -> Unit
        }
    }

    private suspend fun speedTest(waitForOtherWork: Boolean) {
        val guard = coordinator.heavyWork
        // A user request waits for the mutex, while a scheduled run skips instead of queueing
        // behind a search or switch.
        if (waitForOtherWork) guard.lock() else if (!guard.tryLock()) return
        try {
            // Set before measuring, so a failed or cancelled test still waits the full hour before
            // the next scheduled one.
            nextAutoSpeedTestAt = elapsedRealtimeMs() + SPEED_TEST_INTERVAL_MS
            val key = coordinator.currentKey
            update { it.copy(isMeasuringSpeed = true) }
            val mbps = measureThroughput()
            // A successful measurement is recorded in settings even when a switch makes it stale
            // for the snapshot.
            if (mbps != null) settings.recordSpeedTest(System.currentTimeMillis())
            if (key == coordinator.currentKey) { // a switch mid-test stales the result
                update {
                    if (mbps != null) it.copy(lastSpeedMbps = mbps, lastSpeedAt = System.currentTimeMillis(), lastSpeedFailed = false)
                    else it.copy(lastSpeedFailed = true)
                }
            }
        } finally {
            // Also runs on cancellation, so the flag and the mutex are released when a server
            // search cancels the test.
            update { it.copy(isMeasuringSpeed = false) }
            guard.unlock()
        }
    }

    /** Measured throughput in Mbps; null on failure. */
    private suspend fun measureThroughput(): Double? = withContext(Dispatchers.IO) { measureThroughputSpeed() }

    // ---- switching ----

    /** The switch's sequence number, or null when the switch was not taken. */
    private suspend fun requestSwitch(fromKey: String?, toKey: String): Long? {
        // Null tells the coordinator the switch was not taken, either because the monitor is
        // stopped or because the target key is not in nodesByKey.
        synchronized(lock) { if (stopped) return null }
        val target = nodesByKey[toKey] ?: return null
        // the connection's state is kept on the main thread
        val sequence = withContext(Dispatchers.Main) { WindowsConnection.monitorSwitch(fromKey, target) }
        logInfo(
            TAG,
            "switch ${nodesByKey[fromKey]?.host}:${nodesByKey[fromKey]?.port} -> ${target.host}:${target.port}: ${sequence ?: "not taken"}",
        )
        // a taken switch voids the probe timer of the previous tunnel
        return sequence?.also { coreGeneration.incrementAndGet() }
    }

    // ---- lifecycle ----

    private fun applyServerChange(key: String?, name: String?, event: SwitchEvent?) {
        currentName = name
        // the probe timer is void the instant the tunnel changes
        coreGeneration.incrementAndGet()
        // Uses set rather than probeBy, so the old schedule is replaced even when it was earlier;
        // the wakeup makes the loop recompute its wait.
        nextProbeAt.set(elapsedRealtimeMs() + FIRST_PROBE_DELAY_MS)
        probeWakeups.trySend(Unit)
        // Every per-server measurement is cleared. The switch history keeps the newest 10 events,
        // newest first, and stays unchanged when event is null.
        update { old ->
            old.copy(
                currentServerKey = key,
                health = TunnelHealth.Unknown,
                lastProbeMs = null,
                lastProbeAt = null,
                failureStreak = 0,
                lastSpeedMbps = null,
                lastSpeedAt = null,
                lastSpeedFailed = false,
                lastSwitch = event ?: old.lastSwitch,
                switches = event
                    ?.let { (listOf(it) + old.switches).take(10) }
                    ?: old.switches,
                noAlternative = false,
            )
        }
    }

    /**
     * survive keeps a failing change from ending the collection; the failure is logged and the
     * next value waits out the back-off.
     */
    private suspend fun watchSettings() {
        settings.enabled.collect { enabled ->
            survive("settings") {
                coordinator.onSettingsChanged(enabled)
                update { it.copy(autoEnabled = enabled) }
            }
        }
    }

    // ---- shared mechanics ----

    internal fun update(change: (MonitorSnapshot) -> MonitorSnapshot) {
        // Each change and its publication happen under the lock, so publishes follow the order of
        // changes, and after stop() every change is dropped. The lambda runs while the lock is
        // held.
        synchronized(lock) {
            if (stopped) return
            snapshot = change(snapshot)
            VpnStatusRepository.publishMonitor(snapshot)
        }
    }

    private fun sessionStillValid(): Boolean {
        val auth = AppContainer.authSession
        return auth.isLoggedIn && auth.currentSessionId == sessionId
    }

    /** The cached server list; null when it is missing, empty or unreadable. */
    internal suspend fun loadNodes(): List<ProxyNode>? =
        try {
            AppContainer.serverCatalog.cached()?.nodes?.takeIf { it.isNotEmpty() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logInfo(TAG, "could not read the cached server list: ${e.message}")
            null
        }

    internal suspend fun resolveCurrentName(key: String?) {
        if (key == null) return
        val nodes = loadNodes() ?: return
        // The map is built only once, from the first list that loads; later calls reuse it.
        if (nodesByKey.isEmpty()) nodesByKey = nodes.associateBy { ServerKey.from(it) }
        val name = nodes.firstOrNull { ServerKey.from(it) == key }?.name ?: return
        // Only fills a missing name, and only while the key is still current, so a slow lookup
        // cannot overwrite a name set by a later server change.
        if (coordinator.currentKey == key && currentName == null) currentName = name
    }

    /** Runs [block]; a failure is logged and followed by a back-off instead of ending the loop. */
    internal suspend fun survive(what: String, block: suspend () -> Unit) {
        // The back-off runs in the caller's coroutine, so a failing iteration delays that loop by
        // 30000 ms before it continues.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logInfo(TAG, "$what failed: $e")
            delay(LOOP_ERROR_BACKOFF_MS)
        }
    }

    // ---- Effects: the monitor's I/O the coordinator delegates ----

    private inner class Effects : AutoSwitchCoordinator.Effects {
        override fun onVerdict(verdict: Verdict, latencyMs: Long?, failures: Int) {
            // Wall-clock time for display, while scheduling uses elapsed real time.
            val at = System.currentTimeMillis()
            update {
                when (verdict) {
                    Verdict.Healthy -> it.copy(
                        health = when (it.health) {
                            TunnelHealth.Slow -> TunnelHealth.Slow // a good probe keeps the slow badge
                            else -> TunnelHealth.Healthy
                        },
                        lastProbeMs = latencyMs,
                        lastProbeAt = at,
                        failureStreak = 0,
                        noAlternative = false,
                    )
                    is Verdict.Failing -> it.copy(health = TunnelHealth.Suspect, failureStreak = failures, lastProbeAt = at)
                    // All three verdicts show Down; they differ only in the failure count and the
                    // probe time passed in.
                    Verdict.FindReplacement, Verdict.CoolingDown, Verdict.GiveUp ->
                        it.copy(health = TunnelHealth.Down, failureStreak = failures, lastProbeAt = at)
                }
            }
        }

        /**
         * When a server check ends, the current name is looked up again and the servers that
         * answered are shown.
         */
        override fun onCheckingServers(checking: Boolean) {
            update { it.copy(checkingServers = checking) }
            if (!checking) scope.launch { resolveCurrentName(coordinator.currentKey) }
            // the servers that answered are shown once the check is over
            if (!checking) scope.launch { CheckingServersEffect(this@WindowsServerMonitor).run() }
        }

        override fun onNoWorkingAlternative() = update { it.copy(noAlternative = true) }

        override fun onAlert(alert: AutoSwitchCoordinator.Alert) {
            logInfo(TAG, "outage: $alert")
        }

        override fun onAlertCleared() = Unit

        override fun onNoInternet(noInternet: Boolean) = update { it.copy(noInternet = noInternet) }

        override fun onSearchStarting() {
            // Reads the job under the lock but cancels it outside; the cancelled test releases
            // heavyWork in its finally block.
            synchronized(lock) { speedTestJob }?.cancel()
        }

        override fun onNetworkRestarting() {
            // probes already under way belong to the tunnel being rebuilt
            coreGeneration.incrementAndGet()
            synchronized(lock) { speedTestJob }?.cancel()
        }

        override fun onCoreRestarted() {
            // Bumping the generation drops any in-flight probe; the restarted core is shown as
            // Suspect until the probe one second later reports.
            coreGeneration.incrementAndGet()
            nextProbeAt.set(elapsedRealtimeMs() + FIRST_PROBE_DELAY_MS)
            probeWakeups.trySend(Unit)
            update { it.copy(health = TunnelHealth.Suspect, failureStreak = 0) }
        }

        override fun onServerChanged(
            key: String?,
            autoSwitch: AutoSwitchCoordinator.AutoSwitch?,
            byUser: Boolean,
            hop: Boolean,
        ) {
            // Read before applyServerChange overwrites it, so an auto-switch event can name the
            // server it left.
            val previousName = currentName
            val name = key?.let { nodesByKey[it]?.name }
            // a candidate hop is not remembered as the selected server
            if (key != null && !hop && sessionStillValid()) selectedServerStore.saveKey(key)
            // Only a non-null autoSwitch produces a history event; otherwise the snapshot is reset
            // without adding one.
            val event = autoSwitch?.let {
                SwitchEvent(
                    it.fromKey,
                    it.toKey,
                    it.fromKey?.let { from -> nodesByKey[from]?.name } ?: previousName,
                    name ?: SERVER_FALLBACK,
                    it.reason,
                    System.currentTimeMillis(),
                )
            }
            applyServerChange(key, name, event)
            // A key missing from nodesByKey, for example before the list has loaded, is resolved
            // from the cached list afterwards.
            if (name == null) {
                scope.launch { resolveCurrentName(key) }
            }
        }
    }

    /**
     * All _MS values are milliseconds: PROBE_INTERVAL_MS is 3 minutes, FASTER_CHECK_INTERVAL_MS is
     * 30 minutes and SPEED_TEST_INTERVAL_MS is one hour.
     */
    internal companion object {
        const val TAG = "WindowsServerMonitor"
        const val PROBE_URL = "https://www.gstatic.com/generate_204"
        const val SPEED_TEST_URL = "https://speed.cloudflare.com/__down?bytes=2000000"
        const val SERVER_FALLBACK = "\u0441\u0435\u0440\u0432\u0435\u0440"
        const val PROBE_TIMEOUT_MS = 6000L
        const val CANDIDATE_TIMEOUT_MS = 6000L
        const val FIRST_PROBE_DELAY_MS = 1000L
        const val SWITCH_SETTLE_MS = 1000L
        const val PROBE_INTERVAL_MS = 180000L
        const val HYSTERIA_REDIAL_MS = 15000L
        const val HYSTERIA_REPROBE_MS = 2000L
        val INTERNET_CHECK_URLS = listOf("https://www.gstatic.com/generate_204", "https://ya.ru/")
        const val INTERNET_CHECK_TIMEOUT_MS = 5000L
        const val PROBE_RETRY_MS = 10000L
        const val DOWN_PROBE_INTERVAL_MS = 30000L
        const val LOOP_ERROR_BACKOFF_MS = 30000L
        const val MAINTENANCE_TICK_MS = 60000L
        const val FASTER_CHECK_INTERVAL_MS = 1800000L
        const val SPEED_TEST_INTERVAL_MS = 3600000L
        const val FIRST_AUTO_SPEED_TEST_DELAY_MS = 120000L
        const val SPEED_TEST_TIMEOUT_MS = 30000L
        const val SPEED_TEST_READ_TIMEOUT_MS = 10000L
        const val SPEED_TEST_MIN_BYTES = 256000L
    }
}
