/*
 * Keeps the geoip and geosite data files in a per-user directory, downloads fresh copies, trims
 * them and reports their state. downloadLatest holds a mutex, fetches both files into a temporary
 * subfolder on the IO dispatcher, trims each through GeoDatTrimmer, then overwrites the live files
 * and records the update time. status and isReady read the file sizes and that timestamp, and
 * routing returns the saved filter config only when both files exist. Any failure comes back as a
 * failed Result.
 */
package com.example.vpnservice.geodata

import com.example.vpnservice.ui.platform.AppSettings
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object WindowsGeoData {
    const val GEOIP_FILE = "geoip.dat"
    const val GEOSITE_FILE = "geosite.dat"

    private const val GEOIP_URL =
        "https://raw.githubusercontent.com/runetfreedom/russia-v2ray-rules-dat/release/geoip.dat"
    private const val GEOSITE_URL =
        "https://raw.githubusercontent.com/runetfreedom/russia-v2ray-rules-dat/release/geosite.dat"
    private const val KEY_UPDATED_AT = "updated_at"

    private val prefs by lazy { AppSettings.named("geo_data") }
    /**
     * Serializes downloadLatest, so a second caller suspends until the first one has finished.
     */
    private val downloading = Mutex()

    val directory: File by lazy {
        // Uses APPDATA when it is set and falls back to the user home directory otherwise.
        val base = System.getenv("APPDATA") ?: System.getProperty("user.home")
        File(base, "SpeedFix/geodata").apply { mkdirs() }
    }

    fun status(): GeoDataStatus {
        val geoip = File(directory, GEOIP_FILE).length()
        val geosite = File(directory, GEOSITE_FILE).length()
        // A stored value of zero, or no value at all, becomes null, meaning the data has never
        // been updated.
        val updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L).takeIf { it > 0L }
        // File.length gives 0 for a missing file, so a file counts as ready only when it exists
        // and is non-empty.
        return GeoDataStatus(geoip > 0L, geosite > 0L, geoip, geosite, updatedAt)
    }

    fun isReady(): Boolean = status().let { it.geoipReady && it.geositeReady }

    suspend fun downloadLatest(proxyPort: Int? = null, onProgress: (GeoDownloadProgress) -> Unit): Result<Unit> {
        return downloading.withLock {
            withContext(Dispatchers.IO) {
                runCatching {
                    val temporary = File(directory, "download").apply { mkdirs() }
                    try {
                        val rawGeoIp = File(temporary, GEOIP_FILE)
                        val rawGeoSite = File(temporary, GEOSITE_FILE)
                        // The step numbers 1 and 2 go into every progress event, next to a fixed
                        // total of 2 steps.
                        download(GEOIP_URL, rawGeoIp, GEOIP_FILE, 1, proxyPort, onProgress)
                        download(GEOSITE_URL, rawGeoSite, GEOSITE_FILE, 2, proxyPort, onProgress)

                        val trimmedGeoIp = trimmed(rawGeoIp, GeoDatTrimmer.GEOIP_CODES, setOf("RU", "PRIVATE"))
                        val trimmedGeoSite = trimmed(rawGeoSite, GeoDatTrimmer.GEOSITE_CODES, setOf("PRIVATE"))
                        // The live files are written only after both downloads and both trims
                        // succeed, so a failure before this point leaves the previous data in
                        // place.
                        File(directory, GEOIP_FILE).writeBytes(trimmedGeoIp)
                        File(directory, GEOSITE_FILE).writeBytes(trimmedGeoSite)
                        prefs.putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                    } finally {
                        // Runs on success, on failure and on cancellation, so the raw untrimmed
                        // files never stay on disk.
                        temporary.deleteRecursively()
                    }
                }
            }
        }
    }

    fun routing(): GeoFilterConfig? {
        val config = GeoFilterStore().load()
        // Returns null when filters are disabled or when either data file is missing or empty.
        return config.takeIf { it.filtersEnabled && isReady() }
    }

    private suspend fun download(
        url: String,
        target: File,
        name: String,
        number: Int,
        proxyPort: Int?,
        onProgress: (GeoDownloadProgress) -> Unit,
    ) {
        // Given a port, traffic goes through a local SOCKS proxy on loopback; without one it
        // connects directly.
        val proxy = proxyPort?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", it)) } ?: Proxy.NO_PROXY
        val client = OkHttpClient.Builder()
            .proxy(proxy)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("$name: HTTP ${response.code}")
            val body = response.body ?: throw IOException("$name: пустой ответ")
            // contentLength is -1 when the size is unknown, which becomes a null total for
            // progress.
            val total = body.contentLength().takeIf { it > 0L }
            var copied = 0L

            target.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Stops the copy with a CancellationException as soon as the calling
                        // coroutine is cancelled.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        // copied is cumulative, so after two full 64 KiB reads the event reports
                        // 131072 bytes.
                        onProgress(GeoDownloadProgress(name, number, 2, copied, total))
                    }
                }
            }
        }
    }

    private fun trimmed(file: File, keep: Set<String>, required: Set<String>): ByteArray {
        return RandomAccessFile(file, "r").use { input ->
            val source = GeoDatTrimmer.Source(input.length()) { offset, length ->
                val bytes = ByteArray(length)
                input.seek(offset)
                input.readFully(bytes)
                bytes
            }
            GeoDatTrimmer.trim(source, keep, required)
        }
    }
}
