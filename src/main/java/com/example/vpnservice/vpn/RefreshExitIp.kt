package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the exit address through the local SOCKS5, so a failed read simply
 * reports nothing.
 */
internal fun fetchExitIp() {
    val port = WindowsSettings.proxyPort.value
    val client = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
        .callTimeout(8, TimeUnit.SECONDS)
        .build()
    try {
        for (url in WindowsConnection.EXIT_IP_URLS) {
            // A failed call or a null body becomes an empty string, which fails the IPv4 match and
            // moves on to the next URL.
            val address = runCatching {
                client.newCall(Request.Builder().url(url).build())
                    .execute()
                    .use { it.body?.string() }
            }.getOrNull()?.trim()?.trim('"').orEmpty()
            if (WindowsConnection.IP4.matches(address)) {
                // Published only while still connected: a read answering after
                // a disconnect must not repaint.
                if (VpnStatusRepository.state.value == VpnConnectionState.Connected) {
                    VpnStatusRepository.publishExitIp(address)
                }
                return
            }
        }
        logInfo("WindowsConnection", "exit IP: no service answered")
    } finally {
        // Each call builds its own client, so its threads and pooled connections are released on
        // every exit path.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
