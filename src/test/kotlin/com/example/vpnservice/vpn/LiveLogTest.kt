/*
 * Checks that WindowsLogs merges the core's log lines with the app's own while watch() is active,
 * and leaves the core's new lines out after unwatch(). The test connects through a local server
 * and sends one request through the proxy port. It then polls until info, app, DNS and connection
 * lines about that request appear.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.LocalNet
import com.example.vpnservice.StandIns
import com.example.vpnservice.vpn.WindowsLogs.Kind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LiveLogTest {
    @Test
    fun `while watched the log shows the core's lines among the app's, in time order`() = runBlocking<Unit> {
        // The server stays open past unwatch so the later request still has a route, and it is
        // closed at the end.
        val server = LocalNet.Server()
        WindowsLogs.watch()
        try {
            LocalNet.connect(listOf(server))
            val port = WindowsSettings.proxyPort.value
            assertEquals(204, LocalNet.throughPort(port, "https://www.gstatic.com/generate_204"))
            fun has(kind: Kind, part: String) = WindowsLogs.entries.value.any { it.kind == kind && part in it.text }
            assertTrue(StandIns.await {
                has(Kind.Info, "socks+http on 127.0.0.1:$port") && has(Kind.App, "WindowsConnection: core on 127.0.0.1") &&
                    has(Kind.Dns, "www.gstatic.com routed to") && has(Kind.Connection, "www.gstatic.com:443 [proxy] accepted")
            }, WindowsLogs.entries.value.takeLast(30).joinToString("\n"))
            val core = WindowsLogs.entries.value.filter { it.kind != Kind.App }
            // Core lines must already be in time order; app lines are left out of this check.
            assertEquals(core.sortedBy { it.timeMs }, core)
        } finally {
            // unwatch runs in finally, so a failed check does not leave the log watched for later
            // tests.
            WindowsLogs.unwatch()
        }
        // Unwatched: the core's new lines stay out.
        val port = WindowsSettings.proxyPort.value
        LocalNet.throughPort(port, "http://ya.ru/")
        LocalNet.disconnect()
        // The 1.5 s wait gives late core lines time to arrive before checking that none about
        // ya.ru:80 got in.
        Thread.sleep(1_500)
        assertTrue(WindowsLogs.entries.value.none { "ya.ru:80" in it.text })
        server.close()
    }
}
