/*
 * Drives SubscriptionViewModel against loopback servers from LocalServers and a FakeTester,
 * checking which servers its test pass tries, how each server's status and error come out, and how
 * findBestServerIndex and resolveServerIndex choose. Each test loads a list through
 * LocalServers.viewModel, starts testAllServers, then waits on testEnded before reading the state.
 * The open ports are closed after every test.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.presentation.ServerTestStatus.Failed
import com.example.vpnservice.presentation.ServerTestStatus.Pending
import com.example.vpnservice.presentation.ServerTestStatus.Success
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.runTest

class SubscriptionViewModelTest {
    private val servers = LocalServers()
    /**
     * The star at the end of a name is what marks a server as recommended in these tests.
     */
    private val star = "\u2B50"

    @AfterTest
    fun close() = servers.close()

    @Test
    fun `servers are tried not-excluded first, recommended first when asked, then by TCP ping, up to the cap`() = runTest(timeout = 60.seconds) {
        // Alpha is recommended and answers TCP but is excluded; Gamma is recommended but refuses TCP.
        val vm = LocalServers.viewModel(listOf("Alpha$star" to servers.open(), "Beta" to servers.open(),
            "Gamma$star" to servers.closed(), "Delta" to servers.open()))
        val tester = FakeTester({ vm }) { 40L }
        val excluded = { node: ProxyNode -> node.name.startsWith("Alpha") }

        // With a cap of one try and recommended servers first, Gamma is the only recommended
        // server that isn't excluded, so it gets the single proxy test even though its TCP ping
        // failed. The precise test gives it 6000 ms, against the 3000 ms of the later run.
        vm.testAllServers(handleAutoSelection = true, proxyTester = tester, maxRetries = 1, isExcluded = excluded, preciseTest = true)
        val first = vm.testEnded()
        assertEquals(listOf("Gamma$star"), tester.tried.toList())
        // FakeTester reads the progress text as it is called, so it sees the count before that
        // test: 0 of 1.
        assertEquals(listOf("VPN test 0/1"), tester.progress.toList())
        assertEquals(listOf(6_000L), tester.timeouts.toList())
        assertTrue(first.quickPassDone)
        assertEquals(SubscriptionStatus.TestingComplete, first.status)
        assertNull(first.testProgress)
        // TCP pings still run for every server, the excluded Alpha included; only Gamma's refused
        // port gives none.
        assertEquals(listOf(true, true, false, true), first.serverTests.map { it.tcpPingMs != null })
        assertEquals(listOf(Pending, Pending, Success, Pending), first.serverTests.map { it.status })
        // Servers left out by the cap or by exclusion stay Pending with the error "skipped".
        assertEquals(listOf("skipped", "skipped", null, "skipped"), first.serverTests.map { it.error })

        tester.tried.clear(); tester.timeouts.clear()
        // Without recommended-first order and with three tries, each of the three servers that
        // aren't excluded is tested. A set is compared because their order isn't checked.
        vm.testAllServers(proxyTester = tester, maxRetries = 3, prioritizeRecommended = false, isExcluded = excluded)
        val second = vm.testEnded()
        assertEquals(setOf("Beta", "Delta", "Gamma$star"), tester.tried.toSet())
        assertEquals(3_000L, tester.timeouts.first())
        assertEquals(listOf("skipped", null, null, null), second.serverTests.map { it.error })
    }

    @Test
    fun `without a proxy pass the TCP ping decides, a silent server fails and a broken tester ends in an error`() = runTest(timeout = 60.seconds) {
        val vm = LocalServers.viewModel(listOf("Up" to servers.open(), "Down" to servers.closed()))
        // With useProxy false the TCP ping alone decides: the open port succeeds and the refused
        // one fails as unreachable.
        vm.testAllServers(proxyTester = FakeTester { 1L }, useProxy = false)
        val tcpOnly = vm.testEnded()
        assertEquals(listOf(Success, Failed), tcpOnly.serverTests.map { it.status })
        assertEquals("unreachable", tcpOnly.serverTests[1].error)

        // The proxy result overrides TCP. Up answered TCP, but its tester returns null, so it
        // fails with the timeout in the message. Down refused TCP yet passes.
        vm.testAllServers(proxyTester = FakeTester { if (it.name == "Up") null else 5L })
        val silent = vm.testEnded().serverTests
        assertEquals(listOf(Failed, Success), silent.map { it.status })
        assertEquals("no answer in 3000 ms", silent[0].error)

        // A tester that throws ends the whole run in Error, carrying the exception's message.
        vm.testAllServers(proxyTester = FakeTester { throw java.io.IOException("tester broke") })
        assertEquals(SubscriptionStatus.Error("tester broke"), vm.testEnded().status)
    }

    @Test
    fun `the best server is the fastest working one, recommended first when asked, ties to the lower index`() = runTest(timeout = 60.seconds) {
        val latency = mapOf("Rec$star" to 50L, "Fast" to 10L, "Twin" to 10L, "RecToo$star" to 30L, "Dead" to null)
        val vm = LocalServers.viewModel(latency.keys.map { it to servers.open() })
        vm.testAllServers(proxyTester = FakeTester { latency[it.name] })
        vm.testEnded()
        // The lambda excludes servers. Fast and Twin tie at 10 ms, and the lower index, 1, wins.
        // With recommended first, RecToo at 30 ms beats Rec at 50 ms.
        assertEquals(1, vm.findBestServerIndex(false) { false })
        assertEquals(3, vm.findBestServerIndex(true) { false })
        assertEquals(0, vm.findBestServerIndex(true) { it.name == "RecToo$star" })
        // When the exclusions leave no recommended server, the choice falls back to the rest: Twin
        // wins over Dead, which never answered.
        assertEquals(2, vm.findBestServerIndex(true) { it.name != "Twin" && it.name != "Dead" })
        // A server with no latency is never chosen, so when only Dead is left the result is null.
        assertNull(vm.findBestServerIndex(false) { it.name != "Dead" })
        assertEquals(3, vm.resolveServerIndex(ServerKey.from(vm.getNode(3)!!)))
        assertNull(vm.resolveServerIndex("vless://127.0.0.1:1#Nowhere"))
    }
}
