/*
 * Checks that WindowsConnection.prepareConnect returns Locked unless the subscription's plan is
 * paid and unexpired, and ShownList when it is. LocalServers supplies a server port and builds
 * view models with a given status and expiry. A separate HttpServer then serves a subscription
 * whose header gives an expiry but no plan status. runTest with a 60 s timeout bounds the network
 * work.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.data.createHttpClient
import com.example.vpnservice.di.ServerCatalog
import com.example.vpnservice.presentation.LocalServers
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.runTest

class PrepareConnectTest {
    @Test
    fun `a connection is refused unless the plan is paid and live`() = runTest(timeout = 60.seconds) {
        LocalServers().use { servers ->
            val port = servers.open()
            suspend fun outcome(status: String, expireS: Long) =
                WindowsConnection.prepareConnect(LocalServers.viewModel(listOf("A" to port), status, expireS), null)
            // Expiry values are Unix seconds, compared against this.
            val now = System.currentTimeMillis() / 1000
            // Nothing loaded yet: no plan is known.
            val empty = SubscriptionViewModel(ServerCatalog(createHttpClient(), { null }, File.createTempFile("t5-none", ".json").apply { delete() }))
            assertEquals(ConnectOutcome.Locked, WindowsConnection.prepareConnect(empty, null))
            assertEquals(ConnectOutcome.Locked, outcome("unpaid", now + 30 * LocalServers.DAY_S))
            // Active but expired 60 s ago is Locked, while 60 s ahead shows the list.
            assertEquals(ConnectOutcome.Locked, outcome("active", now - 60))
            assertEquals(ConnectOutcome.ShownList, outcome("active", now + 60))
            // A trial with expiry 0 still shows the list.
            assertEquals(ConnectOutcome.ShownList, outcome("trial", 0))
            // A link that does not state the plan gives an unpaid one.
            val silent = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                // Every path returns one vless line and a subscription-userinfo header with only
                // an expire field.
                createContext("/") { ex ->
                    val body = "vless://0b1c2d3e-aaaa-4bbb-8ccc-123456789abc@127.0.0.1:$port#A".toByteArray()
                    ex.responseHeaders.add("subscription-userinfo", "expire=${now + 60}")
                    // The body length is sent up front, so the client reads exactly these bytes.
                    ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
                }
                start()
            }
            try {
                val link = "http://127.0.0.1:${silent.address.port}/sub"
                val vm = SubscriptionViewModel(ServerCatalog(createHttpClient(), { link }, File.createTempFile("t5-sub", ".json").apply { delete() }))
                // The list parses one server, yet the connect is Locked because no plan was
                // stated.
                vm.refresh()
                assertEquals(1, vm.state.value.servers.size)
                assertEquals(ConnectOutcome.Locked, WindowsConnection.prepareConnect(vm, null))
            } finally {
                // stop(0) closes the server without waiting for open exchanges.
                silent.stop(0)
            }
        }
    }
}
