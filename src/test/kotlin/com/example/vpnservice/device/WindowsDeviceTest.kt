package com.example.vpnservice.device

import com.example.vpnservice.StandIns
import com.example.vpnservice.at
import com.example.vpnservice.data.mobile.createDeviceSettings
import com.example.vpnservice.vpn.WindowsLogs
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** J17 through the backend stand-in: the HWID report to the subscription link and the daily hello. */
class WindowsDeviceTest {
    /**
     * The device store WindowsDevice writes reported_session, hello_sent_at and hello_sent_version
     * into. The tests read these keys and clear them.
     */
    private val device = createDeviceSettings()

    @BeforeEach
    fun start() {
        StandIns.useBackend("1.0-device")
        // Clearing first means single() and size below count only this test's requests.
        StandIns.clearReceived()
    }

    @AfterEach
    fun normalAnswers() {
        // A null code returns the subscription answer to normal, and a null status stops forcing a
        // code on the hello path.
        StandIns.post("/_standin/subscription", """{"code":null}""")
        StandIns.status(HELLO, null)
    }

    private fun requests(path: String) = StandIns.requests(path)

    private fun header(request: JsonObject, name: String) = request.at("headers", name)

    /**
     * Lower-case hex SHA-256 of the text's UTF-8 bytes. reported_session holds this hash, never
     * the session id itself.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Signs in as [session]; returns the path of its subscription link. */
    private fun signIn(session: String) = StandIns.signIn(session).substringAfter(StandIns.backend)

    /**
     * True once reported_session holds this session's hash. False if that has not happened within
     * the default 20 seconds.
     */
    private fun reportedFor(session: String) = StandIns.await { device.getStringOrNull("reported_session") == sha256(session) }

    private fun helloSent(version: String) = StandIns.await { device.getStringOrNull("hello_sent_version") == version }

    @Test
    fun `the HWID goes to the subscription link once per sign-in session`() {
        // A nanoTime-based id gives each run and each test a session that has never been reported.
        val first = "s-${System.nanoTime()}"
        val link = signIn(first)
        WindowsDevice.reportOnce()
        assertTrue(reportedFor(first))
        val sent = requests(link).single()
        // Header names arrive lower-cased from StandIns.requests, so "x-hwid" matches whatever
        // case was sent.
        assertEquals(WindowsDevice.getHwid(), header(sent, "x-hwid"))
        val expected = WindowsDevice.headers()
        assertEquals(expected.osName, header(sent, "x-device-os"))
        assertEquals(expected.osVersion, header(sent, "x-ver-os"))
        assertEquals(expected.model, header(sent, "x-device-model"))
        // The user agent carries the version name set by useBackend in start.
        assertTrue(header(sent, "user-agent")!!.contains("1.0-device"))

        // The same session is not reported again; a new sign-in is.
        WindowsDevice.reportOnce()
        val second = "s-${System.nanoTime()}"
        val secondLink = signIn(second)
        WindowsDevice.reportOnce()
        assertTrue(reportedFor(second))
        // The first link still has one request, so the repeated reportOnce for the first session
        // sent nothing.
        assertEquals(1, requests(link).size)
        assertEquals(1, requests(secondLink).size)
    }

    @Test
    fun `a final rejection is not retried for the sign-in, a 429 is retried on the next start`() {
        val refused = "s-${System.nanoTime()}"
        val refusedLink = signIn(refused)
        // Every subscription request now gets 403. reportedFor still succeeds, so a final
        // rejection is stored as reported.
        StandIns.post("/_standin/subscription", """{"code":403}""")
        WindowsDevice.reportOnce()
        assertTrue(reportedFor(refused))
        WindowsDevice.reportOnce()
        // The stored hash stops the second call, so the refused link saw exactly one request.
        assertEquals(1, requests(refusedLink).size)

        val limited = "s-${System.nanoTime()}"
        val limitedLink = signIn(limited)
        StandIns.post("/_standin/subscription", """{"code":429}""")
        WindowsDevice.reportOnce()
        // Each later start tries again until an answer counts; nothing is stored meanwhile.
        assertTrue(StandIns.await { WindowsDevice.reportOnce(); requests(limitedLink).size >= 2 })
        // reported_session still holds the refused session, so the 429 answers stored nothing for
        // the limited one.
        assertEquals(sha256(refused), device.getStringOrNull("reported_session"))
    }

    @Test
    fun `the hello goes once a day, again after a version change`() {
        // Without either key, the hello counts as never sent.
        device.remove("hello_sent_at")
        device.remove("hello_sent_version")
        WindowsDevice.helloIfDue()
        assertTrue(helloSent("1.0-device"))
        // Exactly one hello so far, taken before the repeat call below.
        val hello = requests(HELLO).single()
        assertEquals(WindowsDevice.getHwid(), hello.at("body", "hwid"))
        assertEquals("1.0-device", hello.at("body", "version"))
        assertEquals("windows", hello.at("body", "platform"))
        assertEquals("release", hello.at("body", "build"))

        // Not twice a day for one version; a new version says hello again the same day.
        WindowsDevice.helloIfDue()
        // Only the version name changes. That alone makes the hello due again on the same day.
        StandIns.useBackend("1.1-device")
        WindowsDevice.helloIfDue()
        assertTrue(helloSent("1.1-device"))
        // Two hellos in all. The repeat call with 1.0-device sent nothing.
        assertEquals(listOf("1.0-device", "1.1-device"), requests(HELLO).map { it.at("body", "version") })
    }

    @Test
    fun `a hello a day old is due again, a failed one is not stored and goes again on the next start`() {
        // A day and a minute back: now − 86_400_000 − 60_000 ms, just past the one-day threshold.
        val dayOld = System.currentTimeMillis() - DAY_MS - 60_000
        device.putString("hello_sent_version", "1.0-device")
        device.putLong("hello_sent_at", dayOld)
        StandIns.status(HELLO, 500)
        // The last log id before the call, or -1 when the log is empty. Only newer entries count.
        val mark = WindowsLogs.entries.value.lastOrNull()?.id ?: -1
        WindowsDevice.helloIfDue()
        assertTrue(StandIns.await { WindowsLogs.entries.value.any { it.id > mark && "Hello not sent" in it.text } })
        // A failed hello leaves hello_sent_at at its old value.
        assertEquals(dayOld, device.getLong("hello_sent_at", 0))

        StandIns.status(HELLO, null)
        WindowsDevice.helloIfDue()
        assertTrue(StandIns.await { device.getLong("hello_sent_at", 0) > dayOld })
        // Two hellos: the one answered with 500 and the one that succeeded.
        assertEquals(2, requests(HELLO).size)
    }

    private companion object {
        const val HELLO = "/api/app/hello"
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
