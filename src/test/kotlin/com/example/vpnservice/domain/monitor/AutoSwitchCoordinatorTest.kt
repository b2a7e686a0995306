/*
 * Drives AutoSwitchCoordinator through a Rig that acts as both its server list and its effects, on
 * the runTest virtual clock, so waits for outcomes, cooldowns and confirm timeouts cost no real
 * time. Each test feeds probe results, traffic reports or user commands into the coordinator. It
 * then reads back the verdicts, the measured servers and the effect log that the Rig records. A
 * switch goes out through the switcher lambda, which answers 100 virtual ms later in the
 * background scope by calling the Rig's connection. That reply (an outcome, a follow, or nothing)
 * decides whether the coordinator counts the switch as confirmed.
 */
package com.example.vpnservice.domain.monitor

import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.Config
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.FasterCheck
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.NextServer
import com.example.vpnservice.domain.monitor.AutoSwitchPolicy.Verdict
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

/**
 * The coordinator with the test's own servers, effects and connection, on the test's virtual clock.
 * Servers "a", "b", "c" by default; a server answers when it has a [latency].
 */
private class Rig(val test: TestScope, initial: String = "a", config: Config = Config()) :
    AutoSwitchCoordinator.Servers, AutoSwitchCoordinator.Effects {
    /**
     * Searches walk this list in order, with last resorts moved to the end, so the order here sets
     * which server a search measures first.
     */
    var keys: List<String>? = listOf("a", "b", "c")
    /**
     * A server with no entry makes measure return null, meaning it does not answer; tests add,
     * change or clear entries to bring servers up or take them down.
     */
    val latency = mutableMapOf<String, Long>()
    /**
     * Keys here report as last resort: they are tried after the others, and a switch to one is
     * logged as a hop.
     */
    val lastResort = mutableSetOf<String>()
    var online = true
    /**
     * Read by isAutoEnabled on each call, so a test can flip it during a search (through
     * measuring) and the coordinator sees the change.
     */
    var auto = true
    /** The server the connection carries. */
    var active: String? = initial
    /**
     * Runs inside every measure call after the key is recorded; tests use it to throw, or to
     * change state while a search is in progress.
     */
    var measuring: (String) -> Unit = {}
    val measured = mutableListOf<String>()
    val verdicts = mutableListOf<Verdict>()
    val log = mutableListOf<String>()
    /**
     * Numbers each switch the switcher accepts; outcomes quote it so the coordinator can tell
     * which switch an outcome belongs to.
     */
    private var seq = 0L

    /** How the connection answers a switch it took, 100 ms later (as AC does); null: it refuses it. */
    var connection: (suspend (seq: Long, to: String) -> Unit)? = { s, to ->
        active = to
        c.onOutcome(SwitchOutcome(s, to, to, true, SwitchOrigin.Monitor))
        delay(1)
        c.follow(to) // onTunnelUp comes after the outcome
    }

    /**
     * The switcher logs every request. When connection is null it returns null, so the switch is
     * refused. Otherwise it returns a new sequence number and schedules the connection's answer
     * 100 virtual ms later in backgroundScope, where it runs while the coordinator is suspended
     * waiting.
     */
    val c = AutoSwitchCoordinator(
        initialKey = initial,
        servers = this,
        switcher = { from, to ->
            log += "switch $from>$to"
            connection?.let { answer -> (++seq).also { s -> test.backgroundScope.launch { delay(100); answer(s, to) } } }
        },
        effects = this,
        isAutoEnabled = { auto },
        clock = { test.testScheduler.currentTime },
        config = config,
        activeConnectionKey = { active },
    )

    /**
     * Reports that many failed probes (null latency) on whichever server is current at each call,
     * and collects what onProbe returns: here 10_000 within a streak, 30_000 after a search or
     * give-up that kept the server, and null once a switch went through.
     */
    suspend fun fail(times: Int = 1) = List(times) { c.onProbe(c.currentKey, null, true, 180_000) }

    override suspend fun keys() = keys
    /**
     * The key is recorded before measuring runs, so a measuring that throws still leaves its key
     * in measured.
     */
    override suspend fun measure(key: String) = latency[key].also { measured += key; measuring(key) }
    override fun isLastResort(key: String) = key in lastResort
    override suspend fun internetReachable() = online

    override fun onVerdict(verdict: Verdict, latencyMs: Long?, failures: Int) { verdicts += verdict }
    override fun onCheckingServers(checking: Boolean) { log += "checking $checking" }
    override fun onNoWorkingAlternative() { log += "none working" }
    override fun onAlert(alert: AutoSwitchCoordinator.Alert) { log += "alert $alert" }
    override fun onAlertCleared() { log += "alert cleared" }
    override fun onNoInternet(noInternet: Boolean) { log += "no internet $noInternet" }
    override fun onSearchStarting() { log += "search" }
    override fun onNetworkRestarting() { log += "restarting" }
    override fun onCoreRestarted() { log += "restarted" }
    override fun onServerChanged(key: String?, autoSwitch: AutoSwitchCoordinator.AutoSwitch?, byUser: Boolean, hop: Boolean) {
        // One string per change lets a test check the new key, the auto-switch's from, to and
        // reason, and the user and hop flags in one assertion; a change with no autoSwitch prints
        // null>null null.
        log += "changed $key ${autoSwitch?.fromKey}>${autoSwitch?.toKey} ${autoSwitch?.reason} user=$byUser hop=$hop"
    }
}

class AutoSwitchCoordinatorTest {
    @Test
    fun `a failure streak searches the servers in order, last resorts last, and switches once the outcome confirms`() = runTest {
        // With the default config the first two failures give Failing(1) and Failing(2) with a 10
        // s retry, and the third searches. In the order a, d, b, c, d is a last resort, b is
        // silent and c answers at 50 ms, so c is taken and d is never measured even though it is
        // faster.
        val r = Rig(this).apply { keys = listOf("a", "d", "b", "c"); lastResort += "d"; latency["d"] = 10; latency["c"] = 50 }
        assertEquals(listOf(10_000L, 10_000L, null), r.fail(3))
        assertEquals(listOf(Verdict.Failing(1), Verdict.Failing(2), Verdict.FindReplacement), r.verdicts)
        assertEquals(listOf("b", "c"), r.measured)
        // The coordinator is already on c when fail returns: onProbe stayed suspended until the
        // outcome, 100 virtual ms after the switch, confirmed it.
        assertEquals("c", r.c.currentKey)
        assertEquals(listOf("c"), r.c.workingCandidates())
        advanceTimeBy(1_000) // the tunnel's own report of the switch is no news
        assertEquals(listOf("search", "checking true", "checking false", "switch a>c", "changed c a>c Down user=false hop=false"), r.log)
        assertEquals(listOf<Long?>(10_000), r.fail(1)) // a fresh streak on the new server
    }

    @Test
    fun `a switch is confirmed by follow alone, and a last-resort target is a hop`() = runTest {
        // This connection sends no outcome and only follows the target, so follow alone must
        // confirm. b is silent and d answers; since d is a last resort, the change is logged with
        // hop=true.
        val r = Rig(this, config = Config(failuresBeforeSearch = 1)).apply {
            keys = listOf("a", "d", "b"); lastResort += "d"; latency["d"] = 10
            connection = { _, to -> active = to; c.follow(to) }
        }
        assertEquals(listOf<Long?>(null), r.fail())
        assertEquals("d", r.c.currentKey)
        assertEquals("changed d a>d Down user=false hop=true", r.log.last())
    }

    @Test
    fun `results about another server are dropped, a moved connection is followed, a rebuild resets the streak`() = runTest {
        val r = Rig(this)
        // A probe about b while a is current is dropped: onProbe returns null and no verdict is
        // recorded.
        assertNull(r.c.onProbe("b", 50, true, 180_000))
        r.active = "b" // the user switched; the coordinator is not told yet
        // activeConnectionKey now differs from the current key, so this failure on a is not
        // counted. The coordinator takes b as current and reports a user change with no
        // auto-switch.
        assertNull(r.c.onProbe("a", null, true, 180_000))
        assertEquals("b", r.c.currentKey)
        r.c.follow("b") // onTunnelUp of that switch: already followed
        assertEquals(listOf("changed b null>null null user=true hop=false"), r.log)
        assertTrue(r.verdicts.isEmpty())
        r.fail(2)
        // After two failures on b, a follow to the same key counts as a rebuild: restarted is
        // logged, and the next failure is Failing(1) again rather than Failing(3).
        r.c.follow("b") // the tunnel rebuilt on the same server
        assertEquals("restarted", r.log.last())
        r.fail()
        assertEquals(Verdict.Failing(1), r.verdicts.last())
    }

    @Test
    fun `a rolled back or unconfirmed switch keeps the server and its target is not tried again in the outage`() = runTest {
        val r = Rig(this, config = Config(failuresBeforeSearch = 1, searchCooldownMs = 1_000, switchConfirmTimeoutMs = 5_000)).apply {
            latency["b"] = 40; latency["c"] = 50
            // Every switch is answered with a failed outcome whose actual server is still a, plus
            // follow(a), so each attempt rolls back and logs restarted.
            connection = { s, to -> c.onOutcome(SwitchOutcome(s, to, "a", false, SwitchOrigin.Monitor)); c.follow("a") }
        }
        assertEquals(listOf<Long?>(30_000), r.fail())
        assertEquals("a", r.c.currentKey)
        assertEquals(listOf("switch a>b", "restarted"), r.log.filter { it.startsWith("switch") || it.startsWith("changed") || it == "restarted" })
        advanceTimeBy(1_000)
        r.connection = { _, _ -> } // taken, never reported
        r.measured.clear()
        val started = currentTime
        // Past the 1 s cooldown, switches are taken but never answered. b, rejected earlier in
        // this outage, is skipped and only c is measured. The coordinator waits the full 5_000 ms
        // confirm timeout and then stays on a.
        assertEquals(listOf<Long?>(30_000), r.fail())
        assertEquals(listOf("c"), r.measured)
        assertEquals(5_000L, currentTime - started)
        assertEquals("a", r.c.currentKey)
        advanceTimeBy(1_000)
        // With b and c both spent, the third search has nothing to try and reports that none is
        // working; no server change was logged at any point.
        r.fail()
        assertEquals("none working", r.log.last())
        assertTrue(r.log.none { it.startsWith("changed") })
    }

    @Test
    fun `a late outcome of an earlier switch does not settle the pending one`() = runTest {
        val r = Rig(this, config = Config(failuresBeforeSearch = 1, switchConfirmTimeoutMs = 5_000)).apply {
            latency["b"] = 40
            // The outcome quotes the previous sequence number, so it matches no pending switch.
            // The switch stays unconfirmed until the 5 s timeout, and a is kept.
            connection = { s, to -> c.onOutcome(SwitchOutcome(s - 1, to, to, true, SwitchOrigin.Monitor)) }
        }
        assertEquals(listOf<Long?>(30_000), r.fail())
        assertEquals("a", r.c.currentKey)
    }

    @Test
    fun `a server check that throws still ends the checking phase and frees heavy work`() = runTest {
        // measure throws on b and the exception escapes fail, yet checking false is still reported
        // and the heavyWork mutex is released, so later searches or speed tests are not blocked.
        val r = Rig(this, config = Config(failuresBeforeSearch = 1)).apply { measuring = { throw IOException("unreadable") } }
        assertFailsWith<IOException> { r.fail() }
        assertEquals("checking false", r.log.last())
        assertFalse(r.c.heavyWork.isLocked)
    }

    @Test
    fun `fruitless searches cool down, then give up with one alert until switching is enabled again`() = runTest {
        // With maxSearches = 2, each FindReplacement is a search. Within the 60 s cooldown a
        // failure only gets CoolingDown. After the second fruitless search every failure is
        // GiveUp, and the NoWorkingServer alert is raised once, not once per failure.
        val r = Rig(this, config = Config(failuresBeforeSearch = 1, searchCooldownMs = 60_000, maxSearches = 2))
        assertEquals(listOf<Long?>(30_000, 30_000), r.fail(2))
        advanceTimeBy(60_000)
        assertEquals(listOf<Long?>(30_000, 30_000, 30_000), r.fail(3))
        val down = listOf(Verdict.FindReplacement, Verdict.CoolingDown, Verdict.FindReplacement, Verdict.GiveUp, Verdict.GiveUp)
        assertEquals(down, r.verdicts)
        assertEquals(listOf("b", "c", "b", "c"), r.measured)
        assertEquals(1, r.log.count { it == "alert NoWorkingServer" })
        // Re-enabling switching resets the give-up state, so the next failure searches again.
        r.c.onSettingsChanged(true)
        r.fail()
        assertEquals(Verdict.FindReplacement, r.verdicts.last())
        // A probe with a latency returns the 180_000 ms interval it was given, marks the server
        // Healthy and clears the alert.
        assertEquals(180_000L, r.c.onProbe("a", 80, true, 180_000))
        assertEquals(listOf(Verdict.Healthy), r.verdicts.takeLast(1))
        assertEquals("alert cleared", r.log.last())
    }

    @Test
    fun `with auto-switch off a dead tunnel gives up without searching, and a search stops switching when it is turned off`() = runTest {
        // With auto off, the third failure gives up at once with a ServerDown alert, and no server
        // is measured.
        val r = Rig(this).apply { auto = false; latency["b"] = 40 }
        assertEquals(listOf<Long?>(10_000, 10_000, 30_000), r.fail(3))
        assertEquals(Verdict.GiveUp, r.verdicts.last())
        assertEquals(listOf("alert ServerDown"), r.log)
        assertTrue(r.measured.isEmpty())
        r.auto = true
        // auto turns off during the first measure. The search still measures b, which answers, but
        // it makes no switch.
        r.measuring = { r.auto = false }
        assertEquals(listOf<Long?>(30_000), r.fail())
        assertEquals(listOf("b"), r.measured)
        assertTrue(r.log.none { it.startsWith("switch") })
        assertEquals("a", r.c.currentKey)
    }

    @Test
    fun `without internet no search is made or counted, and the flag clears once it is back`() = runTest {
        // If offline searches counted, maxSearches = 1 would turn the second failure into GiveUp.
        // Both stay FindReplacement, nothing is measured, and the no-internet flag and alert are
        // each raised once.
        val r = Rig(this, config = Config(failuresBeforeSearch = 1, maxSearches = 1)).apply { online = false; latency["b"] = 40 }
        assertEquals(listOf<Long?>(30_000, 30_000), r.fail(2))
        assertEquals(listOf<Verdict>(Verdict.FindReplacement, Verdict.FindReplacement), r.verdicts)
        assertEquals(listOf("no internet true", "alert NoInternet"), r.log)
        assertTrue(r.measured.isEmpty())
        r.online = true
        // Back online, the search switches to b and clears the flag and the alert, once each.
        assertEquals(listOf<Long?>(null), r.fail())
        assertEquals("b", r.c.currentKey)
        assertEquals(1, r.log.count { it == "no internet false" })
        assertEquals(1, r.log.count { it == "alert cleared" })
    }

    @Test
    fun `next server walks the list round from the current one`() = runTest {
        // Starting from b, the walk measures c and then wraps to a; c is silent and a answers at
        // 70 ms. The switch is a user action, so it is logged with reason Next and user=true.
        val r = Rig(this, initial = "b").apply { latency["a"] = 70 }
        assertEquals(NextServer.Switched("a"), r.c.switchToNext())
        assertEquals(listOf("c", "a"), r.measured)
        assertEquals(listOf("search", "checking true", "checking false", "switch b>a"), r.log.take(4))
        assertEquals("changed a b>a Next user=true hop=false", r.log.last())
        r.latency.clear()
        assertEquals(NextServer.NoneWorking, r.c.switchToNext())
        assertEquals("none working", r.log.last())
        r.latency["c"] = 30
        // c answers now, but with connection null the switcher refuses the switch, so the result
        // is Failed and a stays current.
        r.connection = null
        assertEquals(NextServer.Failed, r.c.switchToNext())
        assertEquals("a", r.c.currentKey)
    }

    @Test
    fun `the faster check runs only on a slow healthy tunnel and switches for a clearly faster server`() = runTest {
        val r = Rig(this).apply {
            keys = listOf("a", "b", "c", "d"); lastResort += "d"
            latency += mapOf("a" to 1_500L, "b" to 1_000L, "c" to 800L, "d" to 10L)
        }
        // No probe has reported a latency for a yet, so there is nothing to compare against.
        assertEquals(FasterCheck.NotRun, r.c.checkForFaster())
        r.c.onProbe("a", 900, true, 180_000)
        // 900 ms is not slow enough to look for faster servers, so nothing is measured.
        assertEquals(FasterCheck.NotWorth, r.c.checkForFaster())
        assertTrue(r.measured.isEmpty())
        r.c.onProbe("a", 1_500, true, 180_000)
        assertEquals(FasterCheck.NoneFaster, r.c.checkForFaster()) // 800 is not under half of 1500
        // Candidates come back fastest first (c at 800, b at 1000); the last resort d is not among
        // them even at 10 ms.
        assertEquals(listOf("c", "b"), r.c.workingCandidates())
        r.latency["c"] = 400
        r.auto = false
        // c at 400 is now under half of 1500, but with auto off the check reports SlowStaying and
        // does not switch.
        assertEquals(FasterCheck.SlowStaying, r.c.checkForFaster())
        r.auto = true
        assertEquals(FasterCheck.Switched, r.c.checkForFaster())
        assertEquals("changed c a>c Faster user=false hop=false", r.log.last())
        assertEquals(FasterCheck.NotRun, r.c.checkForFaster()) // the new server is not probed yet
    }

    @Test
    fun `heavy work held by a speed test makes the faster check skip and next server wait for it`() = runTest {
        val r = Rig(this).apply { latency["b"] = 40 }
        r.c.onProbe("a", 1_500, true, 180_000)
        // Locking heavyWork here holds it the way a running speed test would.
        r.c.heavyWork.lock()
        assertEquals(FasterCheck.NotRun, r.c.checkForFaster())
        val next = async { r.c.switchToNext() }
        // runCurrent runs switchToNext until it suspends on the lock. It has already announced the
        // search, so the speed test is asked to stop, and the call stays active until unlock.
        runCurrent()
        assertEquals(listOf("search"), r.log) // the speed test is asked to stop first
        assertTrue(next.isActive)
        r.c.heavyWork.unlock()
        assertEquals(NextServer.Switched("b"), next.await())
    }

    @Test
    fun `dead traffic rebuilds the core once, then the tunnel is down at once`() = runTest {
        // This connection only follows, so both the rebuild and the later switch are confirmed
        // through follow.
        val r = Rig(this).apply { latency["b"] = 40; connection = { _, to -> active = to; c.follow(to) } }
        // The first dead-traffic report rebuilds the core in place: a switch from a to a, which
        // follow reports as restarted. onTrafficDead returns null.
        assertNull(r.c.onTrafficDead("a", true, 180_000))
        assertEquals(listOf("restarting", "switch a>a", "restarted"), r.log)
        assertEquals("a", r.c.currentKey)
        // A second report skips the failure streak: the verdict is FindReplacement at once, and b
        // is taken.
        assertNull(r.c.onTrafficDead("a", true, 180_000))
        assertEquals(Verdict.FindReplacement, r.verdicts.single())
        assertEquals("b", r.c.currentKey)
    }
}
