/*
 * Tests quality reporting from start to end. A latency test through the core produces a sample,
 * QualityReporter saves it to its file, and a new QualityReporter reads it back and uploads it to
 * /api/app/quality, where the sent JSON is checked field by field. The other tests cover the epoch
 * rule that ties samples to a sign-in, failed uploads that must keep samples and the last send
 * time, and the due() timing rule. Most tests begin with signedIn(), so each one runs against the
 * StandIns backend with a new session. AppContainer.qualityReports and
 * WindowsQualityReports.status are shared state that those steps read.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.StandIns
import com.example.vpnservice.data.mobile.QualityNode
import com.example.vpnservice.data.mobile.QualityReporter
import com.example.vpnservice.data.mobile.QualitySample
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.InstallTimes
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class QualityReportsTest {
    /**
     * Node whose QualityNode form fills every sample built by sample(); the !! asserts that the
     * URI parses.
     */
    private val node = ProxyNode.parse("vless://id@127.0.0.1:9#Q")!!

    /** The backend stand-in in use (it also routes the core's internet hosts) and a fresh sign-in. */
    private fun signedIn(): String {
        StandIns.backend
        StandIns.useBackend()
        return StandIns.signIn()
    }

    /**
     * Builds a sample for the fixed node; a null latencyMs is what the other tests record as a
     * failed test.
     */
    private fun sample(latencyMs: Long? = 20) =
        QualitySample("net", "wired", "", null, null, WindowsQualityReports.toQualityNode(node), latencyMs, 1)

    @Test
    fun `a server test is recorded, persisted, read back after a restart and uploaded`() = runTest {
        // The session is the text after the last slash of the sign-in result; it names the tested
        // node and later picks this test's upload out by its Bearer token.
        val session = signedIn().substringAfterLast('/')
        val startedAt = System.currentTimeMillis()
        // Port 0 takes any free port, so the proxy test reaches a real TCP listener on loopback
        // without clashing with other tests.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val tested = ProxyNode.parse("vless://id@127.0.0.1:${server.localPort}?security=none#J18 $session")!!
        // use closes the listener once the measurement returns, and the measured milliseconds must
        // come back as latencyMs in the upload.
        val ms = server.use { assertNotNull(WindowsProxyTester.measureProxyLatency(tested, 5000), "the test through the core failed") }
        // Saved about 5 s after the test; a new reporter on the same file is the app after a restart.
        assertTrue(StandIns.await { QualityReporter().pendingCount == 1 }, "the sample was not persisted")
        val restarted = QualityReporter()
        // The restarted reporter holds only the one sample the earlier instance saved, so send
        // reports Sent(1) and empties the queue.
        assertEquals(QualityReporter.Result.Sent(1), restarted.send())
        assertEquals(0, restarted.pendingCount)
        assertNotNull(restarted.lastSentAtMs)

        // The backend keeps every request to this path, so only the last one carrying this
        // session's token is checked.
        val upload = Json.parseToJsonElement(StandIns.received("/api/app/quality")).jsonArray.map { it.jsonObject }
            .last { it["headers"]!!.jsonObject["Authorization"]?.jsonPrimitive?.content == "Bearer tok-$session" }
        val sent = upload["body"]!!.jsonObject["samples"]!!.jsonArray.single().jsonObject
        val net = assertNotNull(WindowsQualityReports.currentNetwork(), "the core reports no network")
        assertEquals(net.id, sent["networkId"]!!.jsonPrimitive.content)
        assertEquals(net.kind, sent["networkKind"]!!.jsonPrimitive.content)
        assertEquals(ms, sent["latencyMs"]!!.jsonPrimitive.long)
        // The sample time must fall between the start of this test and now.
        assertTrue(sent["atMs"]!!.jsonPrimitive.long in startedAt..System.currentTimeMillis())
        val sentNode = sent["node"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
        // Building a QualityNode from the JSON strings lets one equality check cover key, name,
        // host and port.
        assertEquals(QualityNode(ServerKey.from(tested), "J18 $session", "127.0.0.1", server.localPort),
            QualityNode(sentNode["key"]!!, sentNode["name"]!!, sentNode["host"]!!, sentNode["port"]!!.toInt()))
        // The public addresses are what the core's lookup finds on this network.
        fun ip(family: Int, urls: List<String>) = WindowsQualityReports.firstIp(urls, family)?.let(::JsonPrimitive) ?: JsonNull
        assertEquals(ip(4, WindowsQualityReports.IP4_URLS), sent["ip4"])
        assertEquals(ip(6, WindowsQualityReports.IP6_URLS), sent["ip6"])
    }

    @Test
    fun `a sample counts only in the epoch its test began, and a failure only where the internet answered`() = runTest {
        signedIn()
        val reports = AppContainer.qualityReports
        // Epoch read before the next sign-in, which makes it stale.
        val stale = WindowsQualityReports.epoch()
        StandIns.signIn()
        recordQualitySample(12, System.currentTimeMillis(), node, stale)
        // A sample recorded with the stale epoch is dropped, so nothing is pending.
        assertEquals(0, reports.pendingCount)
        recordQualitySample(12, System.currentTimeMillis(), node, WindowsQualityReports.epoch())
        assertEquals(1, reports.pendingCount, "a current test was not recorded")
        // The published status tracks the pending samples as waitingTests.
        assertEquals(1, WindowsQualityReports.status.value.waitingTests)
        // The stand-in web host answers the address lookups with the caller's address: the network
        // has internet, so a failed test counts too.
        recordQualitySample(null, System.currentTimeMillis(), node, WindowsQualityReports.epoch())
        assertEquals(2, reports.pendingCount)

        // Samples belong to their sign-in: a new one drops the waiting ones, in memory and after a restart.
        val file = File.createTempFile("quality", ".json").apply { delete(); deleteOnExit() }
        val reporter = QualityReporter(file)
        val epoch = reporter.epoch
        assertTrue(reporter.record(sample(), epoch))
        // Writes the sample to the file, so the reload after the sign-in shows whether it was
        // dropped on disk too.
        reporter.persist()
        StandIns.signIn()
        assertEquals(0, QualityReporter(file).pendingCount)
        assertEquals(0, reporter.pendingCount)
        // The epoch read before the sign-in is now refused, while the reporter's current epoch is
        // accepted.
        assertFalse(reporter.record(sample(), epoch))
        assertTrue(reporter.record(sample(), reporter.epoch))
    }

    @Test
    fun `a failed send keeps the samples and the last send time`() = runTest {
        signedIn()
        val reports = AppContainer.qualityReports
        // A new sign-in leaves nothing queued, so sendNow returns NothingToSend.
        assertEquals(QualityReporter.Result.NothingToSend, sendNow())
        assertTrue(reports.record(sample(null), reports.epoch))
        val lastSent = reports.lastSentAtMs
        // The backend answers this path with 500 until the finally block clears the override, so
        // later tests get normal replies.
        StandIns.status("/api/app/quality", 500)
        try {
            assertEquals(QualityReporter.Result.Failed("HTTP 500"), sendNow())
        } finally {
            StandIns.status("/api/app/quality", null)
        }
        // After the failure the status still shows one waiting sample and the earlier last send
        // time.
        assertEquals(WindowsQualityStatus(1, lastSent, false), WindowsQualityReports.status.value)

        // A backend that does not answer at all fails the same way instead of throwing.
        val closed = ServerSocket(0).use { it.localPort }
        // Points the backend address at the closed port; the finally block switches back to the
        // StandIns backend.
        AppInfo.init("1.0-test", 100, false, "testapp", { InstallTimes(0, 0) }, "http://127.0.0.1:$closed")
        try {
            assertIs<QualityReporter.Result.Failed>(sendNow())
        } finally {
            StandIns.useBackend()
        }
        // Neither failure removed the sample or changed the last send time.
        assertEquals(1, reports.pendingCount)
        assertEquals(lastSent, reports.lastSentAtMs)
    }

    @Test
    fun `samples are due when they wait and the last send is six hours old, never was, or a batch is full`() {
        // A fixed clock keeps the six-hour arithmetic exact.
        val now = 1_000_000_000_000L
        val sixHours = 6 * 60 * 60_000L
        // With zero pending samples nothing is due, even if no send was ever made.
        assertFalse(WindowsQualityReports.due(0, null, now))
        assertTrue(WindowsQualityReports.due(1, null, now))
        // 99 samples one millisecond short of six hours are not due yet, while at exactly six
        // hours a single sample is.
        assertFalse(WindowsQualityReports.due(99, now - sixHours + 1, now))
        assertTrue(WindowsQualityReports.due(1, now - sixHours, now))
        // 100 pending samples are due even when the last send is now, so reaching 100 counts as a
        // full batch.
        assertTrue(WindowsQualityReports.due(100, now, now))
        // A last send in the future (the clock was set back) does not hold the samples for good.
        assertTrue(WindowsQualityReports.due(1, now + 60_000, now))
    }
}
