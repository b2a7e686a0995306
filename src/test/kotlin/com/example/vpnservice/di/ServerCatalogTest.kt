package com.example.vpnservice.di

import com.example.vpnservice.StandIns
import com.example.vpnservice.at
import com.example.vpnservice.device.WindowsDevice
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** J11's subscription part: the account's link fetched through the backend stand-in, parsed and cached. */
class ServerCatalogTest {
    private val catalog = AppContainer.serverCatalog

    @BeforeEach
    fun start() = StandIns.useBackend("1.0-catalog")

    @AfterEach
    fun unpaid() {
        StandIns.post("/_standin/subscription", """{"status":"unpaid","expire":0,"code":null,"links":null}""")
    }

    /**
     * The links text holds a vless line, a line that is no link, and a hysteria2 line. Only the
     * two links become nodes.
     */
    private fun subscription(status: String, expire: Long, code: Int? = null) = StandIns.post(
        "/_standin/subscription",
        """{"status":"$status","expire":$expire,"code":$code,"links":"vless://0b7e6c1a-2f4d-4e8a-9c3b-5d6e7f8a9b0c@de.example:443?security=reality#DE%20Berlin\nnot a link\nhysteria2://secret@fi.example:8443/?sni=fi.example#FI"}""",
    )

    @Test
    fun `the subscription is fetched with the device headers, parsed and kept for later`() = runBlocking<Unit> {
        // A fresh random session, so cache entries from other tests belong to another account.
        val link = StandIns.signIn()
        subscription("active", 1_893_456_000)
        // Cleared after the setup post so that single() finds only the refresh request.
        StandIns.clearReceived()
        val fresh = catalog.refresh()
        // Names come from the percent-decoded fragment: "DE%20Berlin" becomes "DE Berlin".
        assertEquals(listOf("DE Berlin" to "de.example", "FI" to "fi.example"), fresh.nodes.map { it.name to it.host })
        assertEquals("active", fresh.status)
        // Expiry is given in seconds and kept in milliseconds: 1_893_456_000 × 1000 =
        // 1_893_456_000_000.
        assertEquals(1_893_456_000_000, fresh.expiresAtMs)
        val sent = StandIns.requests(link.substringAfter(StandIns.backend)).single()
        val device = WindowsDevice.headers()
        assertEquals(device.hwid, sent.at("headers", "x-hwid"))
        assertEquals(device.osName, sent.at("headers", "x-device-os"))
        assertEquals(device.userAgent, sent.at("headers", "user-agent"))

        val kept = catalog.cached()!!
        assertEquals(fresh.nodes, kept.nodes)
        assertEquals("active", kept.status)
        assertEquals(fresh.expiresAtMs, kept.expiresAtMs)
    }

    @Test
    fun `a refused refresh keeps the cache, an unknown expiry stays unknown, another account's cache is not read`() = runBlocking<Unit> {
        StandIns.signIn()
        subscription("unpaid", 0)
        val unpaid = catalog.refresh()
        assertEquals("unpaid", unpaid.status)
        // An expiry of 0 becomes null, not the epoch.
        assertNull(unpaid.expiresAtMs)

        subscription("active", 1_893_456_000, code = 402)
        // A 402 answer makes refresh throw IOException, and the earlier cached result stays.
        assertFailsWith<IOException> { catalog.refresh() }
        assertEquals("unpaid", catalog.cached()!!.status)

        StandIns.signIn()
        // After a new sign-in, cached() returns null rather than the previous account's result.
        assertNull(catalog.cached())
    }
}
