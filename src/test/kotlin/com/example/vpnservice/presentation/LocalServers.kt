package com.example.vpnservice.presentation

import com.example.vpnservice.StandIns
import com.example.vpnservice.data.createHttpClient
import com.example.vpnservice.di.ServerCatalog
import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Test servers on 127.0.0.1: [open] ones accept TCP, [closed] ones refuse it. */
class LocalServers : AutoCloseable {
    private val sockets = mutableListOf<ServerSocket>()
    private fun socket() = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    fun open(): Int = socket().also { sockets += it }.localPort
    fun closed(): Int = socket().use { it.localPort }
    override fun close() = sockets.forEach { it.close() }

    companion object {
        const val DAY_S = 86_400L

        /**
         * Makes the backend stand-in serve [servers] (name to port) with [status] and [expireS], and
         * returns a view model whose catalog has loaded them from a subscription link.
         */
        suspend fun viewModel(
            servers: List<Pair<String, Int>>,
            status: String = "active",
            expireS: Long = System.currentTimeMillis() / 1000 + 30 * DAY_S,
        ): SubscriptionViewModel {
            val links = servers.joinToString("\n") { (name, port) -> "vless://0b1c2d3e-aaaa-4bbb-8ccc-123456789abc@127.0.0.1:$port#$name" }
            StandIns.post("/_standin/subscription", buildJsonObject {
                put("status", status); put("expire", expireS); put("links", links); put("code", null as Int?)
            }.toString())
            StandIns.useBackend() // the device headers carry the app's version
            val link = "${StandIns.backend}/sub/t5"
            val cache = File(Files.createTempDirectory("t5-catalog").toFile(), "subscription.json")
            return SubscriptionViewModel(ServerCatalog(createHttpClient(), { link }, cache)).also {
                it.refresh()
                check(it.state.value.status == SubscriptionStatus.Loaded) { "list not loaded: ${it.state.value.status}" }
            }
        }
    }
}

/** A proxy tester answering with [latency]; it records the names tried, timeouts and progress texts seen. */
class FakeTester(
    private val viewModel: () -> SubscriptionViewModel? = { null },
    private val latency: suspend (ProxyNode) -> Long?,
) : ProxyConnectionTester {
    val tried = ConcurrentLinkedQueue<String>()
    val timeouts = ConcurrentLinkedQueue<Long>()
    val progress = ConcurrentLinkedQueue<String>()

    override suspend fun measureProxyLatency(node: ProxyNode, timeoutMs: Long): Long? {
        tried += node.name
        timeouts += timeoutMs
        viewModel()?.let { progress += it.state.value.testProgress ?: "none" }
        // A real test takes about as long as the latency it reports.
        return latency(node)?.also { delay(it) }
    }
}

/** Waits until the running server test has ended, either way. */
suspend fun SubscriptionViewModel.testEnded(): SubscriptionState =
    state.first { it.status == SubscriptionStatus.TestingComplete || it.status is SubscriptionStatus.Error }
