/*
 * Tests failover of the API host in ApiDomains. reachable is a replaceable probe. recover probes
 * candidate hosts in order and makes the first one that answers current. It saves that choice in
 * the attached FileSettings. rewrite then points URLs whose host is an API host at the current
 * one. restore puts back the real probe and attaches an empty file, so the next test starts on the
 * primary.
 */
package com.example.vpnservice.data

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class ApiDomainsTest {
    private val dir = Files.createTempDirectory("t5-api").toFile()
    private val file = File(dir, "api_domains.properties")
    /**
     * The real probe, kept so restore can reinstate it after a test replaces it.
     */
    private val probe = ApiDomains.reachable
    private val primary = "cabinet.example"

    @AfterTest
    fun restore() {
        ApiDomains.reachable = probe
        ApiDomains.attach(FileSettings(File(dir, "fresh.properties")))
    }

    @Test
    fun `a blocked primary switches to the first reserve that answers, rewrites API URLs and is kept`() = runTest {
        ApiDomains.attach(FileSettings(file))
        assertEquals("https://$primary/api/app/hello", ApiDomains.rewrite("https://$primary/api/app/hello"))
        val probed = mutableListOf<String>()
        ApiDomains.reachable = { probed += it; it == "cabinet-reserve.example" }
        assertTrue(ApiDomains.recover(primary))
        // Probing stops at the first host that answers. api.cabinet.example is tried first and
        // fails, then cabinet-reserve.example succeeds.
        assertEquals(listOf("api.cabinet.example", "cabinet-reserve.example"), probed)
        // Host matching ignores case, and the port, path and query are carried over unchanged.
        assertEquals("https://cabinet-reserve.example:8443/a?b=1", ApiDomains.rewrite("https://API.cabinet.example:8443/a?b=1"))
        // Other hosts and text that is no URL stay as written.
        assertEquals("https://other.example/$primary", ApiDomains.rewrite("https://other.example/$primary"))
        // Text without a scheme is not treated as a URL, even when it starts with the primary
        // host.
        assertEquals("$primary/x", ApiDomains.rewrite("$primary/x"))
        // A second caller that failed on the old host finds the switch made and probes nothing.
        probed.clear()
        assertTrue(ApiDomains.recover(primary))
        assertTrue(probed.isEmpty())
        // The choice survives a restart.
        ApiDomains.attach(FileSettings(file))
        // A new attach on the same file reads the saved host back.
        assertEquals("cabinet-reserve.example", ApiDomains.current)
    }

    @Test
    fun `no answering host keeps the current one, and an unknown saved host gives the primary`() = runTest {
        FileSettings(file).putString("current", "evil.example")
        ApiDomains.attach(FileSettings(file))
        assertEquals(primary, ApiDomains.current)
        ApiDomains.reachable = { false }
        assertFalse(ApiDomains.recover(primary))
        assertEquals(primary, ApiDomains.current)
        // A saved host that is not recognised is ignored, but it is left in the file. A failed
        // recover writes nothing.
        assertEquals("evil.example", FileSettings(file).getStringOrNull("current"))
    }
}
