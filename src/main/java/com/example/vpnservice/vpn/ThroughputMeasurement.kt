package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Throughput probe through the local SOCKS proxy: streams a fixed payload
 * from Cloudflare's speed endpoint and converts bytes/elapsed into Mbps.
 * Returns null when the request fails with an I/O error, the response is
 * unsuccessful or has no body, or too little data arrived. Uses a dedicated
 * short-lived client. The call is cancelled when the caller's job is cancelled
 * mid-read.
 */
internal suspend fun CoroutineScope.measureThroughputSpeed(): Double? {
    // A new client is built per call and torn down in finally, so its threads and pooled
    // connections never outlive the probe.
    val client = OkHttpClient.Builder()
        .proxy(
            Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress(WindowsSettings.PROXY_HOST, WindowsSettings.proxyPort.value),
            ),
        )
        .readTimeout(WindowsServerMonitor.SPEED_TEST_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(WindowsServerMonitor.SPEED_TEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
    val call = client.newCall(
        Request.Builder()
            .url(WindowsServerMonitor.SPEED_TEST_URL)
            .build(),
    )
    // Cancelling the call unblocks a pending execute or read as soon as the caller's job is
    // cancelled, not only once it completes. The handle is disposed in finally so the job keeps
    // no handler.
    @OptIn(InternalCoroutinesApi::class)
    val disposable = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) {
        call.cancel()
    }
    return try {
        call.execute().use { response ->
            if (!response.isSuccessful) return@use null
            val source = response.body?.byteStream() ?: return@use null
            val buffer = ByteArray(32768)
            var totalBytes = 0L
            // Timing starts once headers arrive, so connection setup is not counted in the rate.
            val started = System.nanoTime()
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                totalBytes += read
            }
            val elapsedSeconds = (System.nanoTime() - started) / 1_000_000_000.0
            // Too small a sample gives no meaningful rate.
            if (totalBytes < WindowsServerMonitor.SPEED_TEST_MIN_BYTES || elapsedSeconds <= 0.0) {
                null
            } else {
                // Example: 2,000,000 bytes in 1.6 s gives 16,000,000 bits / 1.6 / 1,000,000 = 10
                // Mbps.
                totalBytes * 8 / elapsedSeconds / 1_000_000.0
            }
        }
    } catch (e: IOException) {
        logInfo("WindowsServerMonitor", "speed test failed: ${e.message}")
        null
    } finally {
        disposable?.dispose()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
