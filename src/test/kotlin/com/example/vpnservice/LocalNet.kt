package com.example.vpnservice

import com.example.vpnservice.data.FileSettings
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.example.vpnservice.ui.native_.startWindowsApp
import com.example.vpnservice.vpn.ConnectOutcome
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsConnectionMode
import com.example.vpnservice.vpn.WindowsSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** Local stand-ins for the network a connection needs: servers, an HTTPS host, the start and sign-in. */
object LocalNet {
    /** A "VPN server" of a share link: a TCP port on [host] that accepts and closes connections. */
    class Server(host: String = "127.0.0.1") : AutoCloseable {
        private val socket = ServerSocket(0, 50, InetAddress.getByName(host))
        val port: Int = socket.localPort
        val link = "vless://0f4c1a52-2b0e-4a3e-9a55-1d1f1b6c3e01@$host:$port?security=none&type=tcp#Server%20$host"

        init {
            thread(isDaemon = true) { while (true) (runCatching { socket.accept() }.getOrNull() ?: break).close() }
        }

        override fun close() = socket.close()
    }

    /**
     * A local HTTPS host with the test certificate; [reply] turns each request head into the whole raw
     * answer (see [answer]). The core stand-in reaches it through [StandIns.routing].
     */
    class Https(private val reply: (head: String) -> String) : AutoCloseable {
        private val socket = tls.serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val port: Int = socket.localPort

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { runCatching { serve(client) } }
                }
            }
        }

        private fun serve(client: Socket) = client.use {
            it.soTimeout = 10_000
            val input = it.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val head = generateSequence { input.readLine()?.takeIf(String::isNotEmpty) }.joinToString("\n")
            it.getOutputStream().apply { write(reply(head).toByteArray()); flush() }
        }

        override fun close() = socket.close()
    }

    fun answer(status: String, body: String = "", vararg headers: String) =
        "HTTP/1.1 $status\r\n" + headers.joinToString("") { "$it\r\n" } +
            "Content-Length: ${body.toByteArray().size}\r\nConnection: close\r\n\r\n$body"

    private val tls: SSLContext by lazy {
        val dir = File("src/test/resources/tls")
        val pem = File(dir, "key.pem").readText().substringAfter("-----").substringAfter("-----").substringBefore("-----")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)))
        val cert = File(dir, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val password = "test".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("key", key, password, arrayOf(cert)) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    fun listens(port: Int) = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1000) } }.isSuccess

    /** One request through the local proxy [port] (HTTP proxy protocol); [upload] bytes are POSTed. The status. */
    fun throughPort(port: Int, url: String, upload: Int = 0): Int {
        val connection = URL(url).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        if (upload > 0) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(upload)
            connection.outputStream.use { it.write(ByteArray(upload)) }
        }
        return try { connection.responseCode } finally { connection.disconnect() }
    }

    /** The app as `main` starts it, pointed at the backend stand-in. */
    fun startApp() = startWindowsApp("1.0.0", 1, false, StandIns.backend)

    /** Signs in (the session sign-in saves) to a paid subscription of [servers]. */
    fun subscribe(servers: List<Server>) {
        val expire = System.currentTimeMillis() / 1000 + 86_400
        val links = servers.joinToString("\\n") { it.link }
        StandIns.post("/_standin/subscription", """{"status":"active","expire":$expire,"code":null,"links":"$links"}""")
        FileSettings.Factory.create("session").apply {
            putString("session_id", "test-session")
            putString("token", "test-token")
            putString("subscription_url", StandIns.backend + "/sub/x")
        }
    }

    fun disconnect() {
        WindowsConnection.disconnect()
        check(StandIns.await { VpnStatusRepository.state.value.let { it is VpnConnectionState.Error || it == VpnConnectionState.Disconnected } })
    }

    /**
     * Connects the way `main` does at start, in mode Proxy on a free port, to server [index] of a paid
     * subscription of [servers]. The view model that gave the actions.
     */
    suspend fun connect(servers: List<Server>, index: Int = 0): SubscriptionViewModel {
        startApp()
        disconnect()
        subscribe(servers)
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
        WindowsSettings.setProxyPort(freePort())
        val viewModel = SubscriptionViewModel().apply { refresh() }
        check(WindowsConnection.prepareConnect(viewModel, null) == ConnectOutcome.ShownList)
        WindowsConnection.connectActions(viewModel) { index }
        check(WindowsConnection.connectSelected())
        check(StandIns.await { VpnStatusRepository.state.value == VpnConnectionState.Connected }) {
            "not connected: ${VpnStatusRepository.state.value}"
        }
        return viewModel
    }
}
