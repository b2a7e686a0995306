package com.example.vpnservice.domain.monitor

import com.example.vpnservice.domain.monitor.AutoSwitchPolicy.Verdict
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Decides what the tunnel's probe results lead to: counts failures, and when the tunnel is down and
 * auto-switch is on searches [servers] for one that answers, switches to it through [switcher] and
 * waits until the connection confirms it. Also runs the user's "next server" and the periodic
 * faster-server check.
 *
 * [switcher] returns the switch's sequence number, or null when the switch was not taken; a switch
 * is confirmed by its outcome ([onOutcome], [onSwitchConfirmed]) or by [follow] with its key.
 * [clock] is monotonic, in ms. [activeConnectionKey] is the server the connection really carries.
 * State is kept under a short lock; [effects] are always called outside it.
 */
class AutoSwitchCoordinator(
    initialKey: String?,
    private val servers: Servers,
    private val switcher: suspend (fromKey: String?, toKey: String) -> Long?,
    private val effects: Effects,
    private val isAutoEnabled: () -> Boolean,
    private val clock: () -> Long,
    private val config: Config = Config(),
    private val activeConnectionKey: () -> String?,
) {

    /** The monitor's side of every decision. */
    interface Effects {
        fun onVerdict(verdict: Verdict, latencyMs: Long?, failures: Int)
        /** Brackets every phase that measures candidate servers. */
        fun onCheckingServers(checking: Boolean)
        fun onNoWorkingAlternative()
        fun onAlert(alert: Alert)
        fun onAlertCleared()
        fun onNoInternet(noInternet: Boolean)
        /** Heavy work is about to be waited for: a running speed test should stop. */
        fun onSearchStarting()
        /** The core is about to be rebuilt on the same server. */
        fun onNetworkRestarting()
        /** The tunnel came up again on the current server. */
        fun onCoreRestarted()
        /** [hop]: a last-resort server, not to be remembered as the selected one. */
        fun onServerChanged(key: String?, autoSwitch: AutoSwitch?, byUser: Boolean, hop: Boolean)
    }

    /** The subscription's servers as seen from this machine. */
    interface Servers {
        /** Keys to try, best first; null when the list cannot be read. */
        suspend fun keys(): List<String>?
        /** Latency through the server in ms, null when it does not answer. */
        suspend fun measure(key: String): Long?
        /** A server tried only after every other one. */
        fun isLastResort(key: String): Boolean
        suspend fun internetReachable(): Boolean
    }

    /**
     * [failuresBeforeSearch] failed probes in a row make the tunnel down; after [maxSearches]
     * fruitless searches the coordinator gives up, and waits [searchCooldownMs] after each. A
     * faster-server check looks only above [slowLatencyMs] and switches for a server under
     * [fasterRatio] of the current latency and at least [minGainMs] better.
     */
    data class Config(
        val probeRetryMs: Long = 10_000,
        val downProbeIntervalMs: Long = 30_000,
        val failuresBeforeSearch: Int = 3,
        val searchCooldownMs: Long = 120_000,
        val maxSearches: Int = 3,
        val switchConfirmTimeoutMs: Long = 90_000,
        val slowLatencyMs: Long = 1_000,
        val fasterRatio: Double = 0.5,
        val minGainMs: Long = 200,
    )

    sealed interface NextServer {
        data class Switched(val key: String) : NextServer
        data object NoneWorking : NextServer
        data object Failed : NextServer
    }

    enum class FasterCheck { NotRun, NotWorth, NoneFaster, SlowStaying, Switched }

    data class AutoSwitch(val fromKey: String?, val toKey: String, val reason: Reason)

    /** Why the coordinator switched: the tunnel was down, another server was faster, the user asked. */
    enum class Reason { Down, Faster, Next }

    enum class Alert { ServerDown, NoWorkingServer, NoInternet }

    /** Speed tests, searches, next-server and faster checks run one at a time under this. */
    val heavyWork = Mutex()

    @Volatile var currentKey: String? = initialKey
        private set

    private class Pending(val to: String) {
        var seq: Long? = null
        val done = CompletableDeferred<Boolean>()
    }

    /** What an ended outage leaves to announce. */
    private class Cleared(val noInternet: Boolean, val alert: Boolean)

    private val policy = AutoSwitchPolicy(config)
    private val lock = Any()
    private var streak = 0
    private var lastLatency: Long? = null
    private var lastVerdict: Verdict? = null
    private var fruitless = 0
    private var lastSearchEndedAt: Long? = null
    private var restartTried: String? = null
    private var alert: Alert? = null
    private var noInternet = false
    private var working: List<String> = emptyList()
    private val failedTargets = mutableSetOf<String>()
    private var pending: Pending? = null
    /** A key whose coming [follow] is already known from its switch outcome. */
    private var echo: String? = null

    /**
     * A probe of [key]: [latencyMs] null means it failed. Returns the delay before the next probe,
     * or null when the result was stale or the tunnel changed (the new one is probed soon).
     */
    suspend fun onProbe(key: String?, latencyMs: Long?, mayAct: Boolean, intervalMs: Long): Long? {
        if (stale(key)) return null
        val failures = synchronized(lock) {
            streak = if (latencyMs == null) streak + 1 else 0
            streak
        }
        return judged(key, latencyMs, failures, mayAct, intervalMs)
    }

    /**
     * Nothing passes through [key] after its redial window. The first time in an outage the core
     * is rebuilt on the same server; after that the tunnel counts as down at once.
     */
    suspend fun onTrafficDead(key: String?, mayAct: Boolean, intervalMs: Long): Long? {
        if (stale(key)) return null
        if (key != null && mayAct && synchronized(lock) { (restartTried != key).also { restartTried = key } }) {
            effects.onNetworkRestarting()
            if (awaitSwitch(key, key) == true) {
                synchronized(lock) { streak = 0 }
                effects.onCoreRestarted()
                return null
            }
            if (key != currentKey) return null
        }
        val failures = synchronized(lock) {
            streak = maxOf(streak + 1, config.failuresBeforeSearch)
            streak
        }
        return judged(key, null, failures, mayAct, intervalMs)
    }

    /** The connection came up on [key]: it confirms the pending switch, or becomes the current server. */
    fun follow(key: String?) {
        if (key == null) return
        val cleared = synchronized(lock) {
            val p = pending
            when {
                p != null && key == p.to -> {
                    p.done.complete(true)
                    if (echo == key) echo = null
                    return
                }
                key == echo -> {
                    echo = null
                    return
                }
                // the tunnel was rebuilt on the same server
                key == currentKey -> {
                    streak = 0
                    null
                }
                else -> {
                    p?.done?.complete(false)
                    adopt(key)
                }
            }
        }
        if (cleared == null) {
            effects.onCoreRestarted()
        } else {
            announce(cleared)
            effects.onServerChanged(key, null, byUser = true, hop = false)
        }
    }

    /**
     * A switch reported by the connection: [fromKey] is the server asked for, [toKey] where the
     * tunnel ended up. Only the pending monitor switch is settled here ([key], when given, must be
     * its target); the user's changes reach the coordinator through [follow].
     */
    fun onSwitchConfirmed(key: String?, fromKey: String?, toKey: String?, reason: SwitchOrigin, confirmed: Boolean) {
        synchronized(lock) {
            val p = pending ?: return
            if (reason != SwitchOrigin.Monitor || key != null && key != p.to) return
            if (p.to != fromKey && p.to != toKey) return
            val ok = confirmed && toKey == p.to
            // The tunnel's own report of this switch still comes to follow and is not news.
            if (p.done.complete(ok) && ok) echo = p.to
        }
    }

    /** A published outcome; one of another switch than the pending one is dropped. */
    fun onOutcome(outcome: SwitchOutcome) {
        synchronized(lock) {
            val seq = pending?.seq
            if (seq != null && seq != outcome.seq) return
            onSwitchConfirmed(null, outcome.fromKey, outcome.toKey, outcome.reason, outcome.confirmed)
        }
    }

    /** The user's "next server": the first server after the current one, in list order, that answers. */
    suspend fun switchToNext(): NextServer {
        effects.onSearchStarting()
        return heavyWork.withLock {
            val from = currentKey
            val target = checking {
                val keys = servers.keys().orEmpty()
                val start = keys.indexOf(from) + 1
                (keys.drop(start) + keys.take(start))
                    .firstOrNull { it != from && servers.measure(it) != null }
                    .also { found -> synchronized(lock) { working = listOfNotNull(found) } }
            }
            when {
                target == null -> NextServer.NoneWorking.also { effects.onNoWorkingAlternative() }
                switchTo(from, target, Reason.Next) -> NextServer.Switched(target)
                else -> NextServer.Failed
            }
        }
    }

    /** Looks for a clearly faster server while the current one is healthy but slow. */
    suspend fun checkForFaster(): FasterCheck {
        val key = currentKey ?: return FasterCheck.NotRun
        val last = synchronized(lock) { lastLatency.takeIf { lastVerdict == Verdict.Healthy } }
            ?: return FasterCheck.NotRun
        if (last <= config.slowLatencyMs) return FasterCheck.NotWorth
        if (!heavyWork.tryLock()) return FasterCheck.NotRun
        try {
            val (current, ranked) = checking {
                val current = servers.measure(key) ?: last
                val ranked = servers.keys().orEmpty()
                    .filter { it != key && !servers.isLastResort(it) }
                    .mapNotNull { k -> servers.measure(k)?.let { k to it } }
                    .sortedBy { it.second }
                synchronized(lock) { working = ranked.map { it.first } }
                current to ranked
            }
            val best = ranked.firstOrNull()
                ?.takeIf { it.second < current * config.fasterRatio && current - it.second >= config.minGainMs }
                ?: return FasterCheck.NoneFaster
            val switched = isAutoEnabled() && switchTo(key, best.first, Reason.Faster)
            return if (switched) FasterCheck.Switched else FasterCheck.SlowStaying
        } finally {
            heavyWork.unlock()
        }
    }

    /** Turning auto-switch off needs nothing: every later decision reads [isAutoEnabled]. */
    fun onSettingsChanged(enabled: Boolean) {
        if (enabled) onAutoSwitchEnabled()
    }

    /** Searches start afresh: the next down probe looks for a server again. */
    fun onAutoSwitchEnabled() {
        synchronized(lock) {
            fruitless = 0
            lastSearchEndedAt = null
        }
    }

    /** Keys that answered in the last search, next-server or faster check (fastest first there). */
    fun workingCandidates(): List<String> = synchronized(lock) { working }

    // ---- decisions ----

    /**
     * True for a result about a server that is no longer current. A connection that moved to
     * another server without telling the coordinator is followed here.
     */
    private fun stale(key: String?): Boolean {
        if (key != currentKey) return true
        val active = activeConnectionKey()
        if (active == null || active == key) return false
        follow(active)
        synchronized(lock) { echo = active }
        return true
    }

    private suspend fun judged(key: String?, latencyMs: Long?, failures: Int, mayAct: Boolean, intervalMs: Long): Long? {
        val auto = mayAct && isAutoEnabled()
        var cleared: Cleared? = null
        var raised: Alert? = null
        val verdict = synchronized(lock) {
            val verdict = policy.judge(latencyMs, failures, auto, fruitless, lastSearchEndedAt, clock())
            lastVerdict = verdict
            if (verdict == Verdict.Healthy) {
                lastLatency = latencyMs
                cleared = clearOutage()
            } else if (verdict == Verdict.GiveUp) {
                val now = if (auto) Alert.NoWorkingServer else Alert.ServerDown
                if (now != alert) raised = now
                alert = now
            }
            verdict
        }
        effects.onVerdict(verdict, latencyMs, failures)
        cleared?.let(::announce)
        raised?.let(effects::onAlert)
        return if (verdict == Verdict.FindReplacement) findReplacement(key) else policy.nextProbeInMs(verdict, intervalMs)
    }

    /** Switches to the first server that answers; null once switched, else the down interval. */
    private suspend fun findReplacement(key: String?): Long? {
        val online = servers.internetReachable()
        var flagChanged = false
        var raised = false
        synchronized(lock) {
            flagChanged = noInternet == online
            noInternet = !online
            raised = !online && alert != Alert.NoInternet
            if (raised) alert = Alert.NoInternet
        }
        if (flagChanged) effects.onNoInternet(!online)
        if (raised) effects.onAlert(Alert.NoInternet)
        // without internet no server can answer: not counted as a search
        if (!online) return config.downProbeIntervalMs
        effects.onSearchStarting()
        heavyWork.withLock {
            val target = checking {
                val failed = synchronized(lock) { failedTargets.toSet() }
                servers.keys().orEmpty()
                    .filter { it != key && it !in failed }
                    .sortedBy { servers.isLastResort(it) }
                    .firstOrNull { servers.measure(it) != null }
                    .also { found -> synchronized(lock) { working = listOfNotNull(found) } }
            }
            if (target == null) {
                effects.onNoWorkingAlternative()
            } else if (isAutoEnabled() && switchTo(key, target, Reason.Down)) {
                return null
            }
            synchronized(lock) {
                fruitless++
                lastSearchEndedAt = clock()
            }
        }
        return config.downProbeIntervalMs
    }

    /** Switches from [from] to [to]; once confirmed [to] is the current server. */
    private suspend fun switchTo(from: String?, to: String, reason: Reason): Boolean {
        val ok = awaitSwitch(from, to) ?: return false
        if (!ok) {
            synchronized(lock) { failedTargets += to }
            return false
        }
        announce(synchronized(lock) { adopt(to) })
        effects.onServerChanged(to, AutoSwitch(from, to, reason), byUser = reason == Reason.Next, hop = servers.isLastResort(to))
        return true
    }

    /**
     * Asks for the switch and waits for its confirmation: true when the tunnel came up on [to],
     * false when it rolled back, failed or timed out, null when the switch was not taken.
     */
    private suspend fun awaitSwitch(from: String?, to: String): Boolean? {
        if (activeConnectionKey() != from) return null
        val p = Pending(to)
        // registered before asking, so a confirmation arriving first is not lost
        synchronized(lock) {
            if (pending != null) return null
            pending = p
        }
        try {
            val seq = switcher(from, to) ?: return null
            synchronized(lock) { p.seq = seq }
            return withTimeoutOrNull(config.switchConfirmTimeoutMs) { p.done.await() } == true
        } finally {
            synchronized(lock) { if (pending === p) pending = null }
        }
    }

    /** Brackets a phase that measures servers. */
    private inline fun <T> checking(block: () -> T): T {
        effects.onCheckingServers(true)
        try {
            return block()
        } finally {
            effects.onCheckingServers(false)
        }
    }

    /** Makes [key] current with a fresh streak; under [lock]. */
    private fun adopt(key: String): Cleared {
        currentKey = key
        streak = 0
        lastLatency = null
        lastVerdict = null
        return clearOutage()
    }

    /** Forgets the outage; under [lock]. */
    private fun clearOutage(): Cleared {
        val cleared = Cleared(noInternet, alert != null)
        fruitless = 0
        lastSearchEndedAt = null
        restartTried = null
        failedTargets.clear()
        noInternet = false
        alert = null
        return cleared
    }

    private fun announce(cleared: Cleared) {
        if (cleared.noInternet) effects.onNoInternet(false)
        if (cleared.alert) effects.onAlertCleared()
    }
}
