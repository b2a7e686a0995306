package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo
import java.io.File
import java.io.IOException
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The VPN core, run as a sidecar executable and driven over a line-delimited
 * JSON protocol on its stdin/stdout. Each request carries an `id`; the reply
 * line with the same `id` answers it.
 */
object WindowsCore {
    private val json = Json { ignoreUnknownKeys = true }
    private val ids = AtomicLong(1)

    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonObject>>()

    private var process: Process? = null
    private var input: Writer? = null

    /**
     * Where the core executable lives: the `speedfix.core` property if set,
     * otherwise speedfix-core.exe in the app's resources directory.
     */
    val executable: File by lazy {
        System.getProperty("speedfix.core")?.let(::File)
            ?: File(System.getProperty("compose.application.resources.dir") ?: ".", "speedfix-core.exe")
    }

    /**
     * Start the core with [configJson]; [test] is passed on to it. Returns the
     * handle, or the error the core reported.
     */
    fun start(configJson: String, test: Boolean): CoreStart = try {
        val reply = call(buildJsonObject {
            put("op", "start")
            put("config", configJson)
            put("test", test)
        }, START_TIMEOUT_MS)
        val error = reply.string("error")
        // Handle 0 marks a failed start.
        if (error != null) CoreStart(0L, error)
        else CoreStart(reply["handle"]?.jsonPrimitive?.long ?: 0L, null)
    } catch (error: Exception) {
        CoreStart(0L, error.message ?: error.toString())
    }

    /** Ask the core to stop the tunnel with [handle]; failures are ignored. */
    fun stop(handle: Long) {
        runCatching { call(buildJsonObject { put("op", "stop"); put("handle", handle) }, STOP_TIMEOUT_MS) }
    }

    /** Tell the core where its asset files are; failures are ignored. */
    fun setAssetLocation(path: String) {
        runCatching { call(buildJsonObject { put("op", "asset"); put("path", path) }, STOP_TIMEOUT_MS) }
    }

    /** Name of the interface the core reports as the default, or null. */
    fun defaultInterface(): String? = runCatching {
        val reply = call(buildJsonObject { put("op", "iface") }, STOP_TIMEOUT_MS)
        val name = (reply["iface"] as? JsonPrimitive)?.content
        name?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * The default-route network as the core reports it: its interface, its
     * kind and traits, or null when the core reports none.
     */
    fun network(): CoreNetwork? = runCatching {
        val reply = call(buildJsonObject { put("op", "network") }, STOP_TIMEOUT_MS)
        val network = reply["network"] as? JsonObject ?: return null
        CoreNetwork(
            iface = network["iface"]?.jsonPrimitive?.content.orEmpty(),
            kind = network["kind"]?.jsonPrimitive?.content ?: "other",
            traits = (network["traits"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty(),
        )
    }.getOrNull()

    /**
     * GET [url] from the core's own host and return the body, or null if
     * nothing answered. [family] is passed on to the core.
     */
    fun fetch(url: String, family: Int): String? = runCatching {
        val reply = call(buildJsonObject { put("op", "fetch"); put("url", url); put("family", family) }, FETCH_TIMEOUT_MS)
        (reply["body"] as? JsonPrimitive)?.content
    }.getOrNull()

    /** Probe [url] from the core host. True once anything answered. */
    fun opens(url: String, timeoutMs: Long): Boolean = runCatching {
        val reply = call(buildJsonObject {
            put("op", "fetch")
            put("url", url)
            put("family", 4)
            put("any", true)
            put("timeoutMs", timeoutMs)
        }, timeoutMs + STOP_TIMEOUT_MS)
        // Any string body counts as an answer, an empty one too.
        reply["body"] is JsonPrimitive
    }.getOrDefault(false)

    /**
     * Connect to [url] from the core host and return the phase timings (see
     * [CoreProbe]). Null when the core has no reply.
     */
    fun probe(url: String, timeoutMs: Long): CoreProbe? = runCatching {
        val reply = call(buildJsonObject {
            put("op", "probe")
            put("url", url)
            put("timeoutMs", timeoutMs)
        }, timeoutMs + STOP_TIMEOUT_MS)
        val probe = reply["probe"] as? JsonObject ?: return null
        // Missing or non-numeric timings read as -1; `date` is raised to at least 0.
        fun long(name: String) = probe[name]?.jsonPrimitive?.longOrNull ?: -1L
        fun text(name: String) = (probe[name] as? JsonPrimitive)?.content?.takeIf { it.isNotEmpty() }
        CoreProbe(
            iface = text("iface"),
            dnsMs = long("dnsMs"), connectMs = long("connectMs"), tlsMs = long("tlsMs"),
            totalMs = long("totalMs"), address = text("address"),
            status = long("status").toInt(), dateMs = long("date").coerceAtLeast(0L),
            stage = text("stage"), error = text("error"),
        )
    }.getOrNull()

    /** The DPI tools the core reports. Null when the core has no reply. */
    fun dpiTools(): List<DpiTool>? = runCatching {
        val reply = call(buildJsonObject { put("op", "dpi") }, STOP_TIMEOUT_MS)
        // A reply without a "dpi" array gives an empty list, not null; null stays reserved for no
        // reply.
        val tools = reply["dpi"] as? JsonArray ?: return@runCatching emptyList()
        tools.mapNotNull { item ->
            val tool = item as? JsonObject ?: return@mapNotNull null
            fun text(name: String) = (tool[name] as? JsonPrimitive)?.content ?: ""
            DpiTool(text("tool"), text("kind"), text("name"), text("running") == "true")
        }
    }.getOrNull()

    /**
     * Stop the DPI tools: through the TUN helper when it is up, otherwise by running the core
     * elevated with `-stop-dpi` (the UAC prompt). Then the core's `stopdpi` op lists each tool it
     * still finds running or installed and what was done to it. Without its reply, the tools
     * [dpiTools] still sees running count as not stopped.
     */
    fun stopDpiTools(): List<DpiStop> {
        val elevated = WindowsTun.stopDpi()?.let {
            if (it) WindowsFirewall.FixResult.Fixed else WindowsFirewall.FixResult.Failed
        } ?: runCatching { runCoreElevated("-stop-dpi") }.getOrDefault(WindowsFirewall.FixResult.Failed)
        logInfo("WindowsCore", "stop DPI tools: $elevated")
        return runCatching {
            val reply = call(buildJsonObject { put("op", "stopdpi") }, STOP_DPI_TIMEOUT_MS)
            (reply["stopped"] as? JsonArray ?: emptyList()).mapNotNull { item ->
                val tool = item as? JsonObject ?: return@mapNotNull null
                fun text(name: String) = (tool[name] as? JsonPrimitive)?.content ?: ""
                DpiStop(text("tool"), text("kind"), text("name"), text("stopped") == "true", text("disabled") == "true")
            }
        }.getOrElse {
            dpiTools().orEmpty().filter { it.running }.map { DpiStop(it.tool, it.kind, it.name, false, false) }
        }
    }

    /**
     * The core's log lines newer than the sequence [since], with the sequence
     * to ask from next. Null when the core has no reply, like [dpiTools].
     */
    fun logs(since: Long): CoreLogPage? = runCatching {
        val page = call(buildJsonObject { put("op", "logs"); put("since", since) }, STOP_TIMEOUT_MS)
        val logs = page["logs"] as? JsonObject ?: return@runCatching null
        // Without "next" the following poll asks again from the same sequence.
        val next = logs["next"]?.jsonPrimitive?.longOrNull ?: since
        val lines = (logs["lines"] as? JsonArray ?: emptyList()).mapNotNull { item ->
            val line = item as? JsonObject ?: return@mapNotNull null
            fun text(name: String) = (line[name] as? JsonPrimitive)?.content ?: ""
            CoreLogLine(
                timeMs = line["time"]?.jsonPrimitive?.longOrNull ?: 0L,
                kind = text("kind"),
                text = text("text"),
            )
        }
        CoreLogPage(next, lines)
    }.getOrNull()

    /** The daemon answers right now — alive and the protocol understood. */
    fun answers(): Boolean = runCatching {
        call(buildJsonObject { put("op", "ping") }, STOP_TIMEOUT_MS)
    }.isSuccess

    /**
     * Sample the running tunnel's traffic counters. Null when the core has no
     * reply or reports no traffic.
     */
    fun readTraffic(proxyTag: String, directTag: String): CoreTraffic? {
        val reply = runCatching {
            call(buildJsonObject {
                put("op", "traffic")
                put("proxyTag", proxyTag)
                put("directTag", directTag)
            }, STOP_TIMEOUT_MS)
        }.getOrNull() ?: return null
        val traffic = reply["traffic"] as? JsonObject ?: return null
        fun counter(name: String) = traffic[name]?.jsonPrimitive?.longOrNull ?: -1L
        return CoreTraffic(
            proxyUplink = counter("proxyUplink"),
            proxyDownlink = counter("proxyDownlink"),
            directUplink = counter("directUplink"),
            directDownlink = counter("directDownlink"),
        )
    }

    /**
     * Time a HEAD request to [url] through the local SOCKS port [socksPort]:
     * the first request opens the connection, the second, timed one reuses
     * it. Returns milliseconds, or -1 on an I/O failure.
     */
    fun measure(socksPort: Int, url: String, timeoutMs: Long): Long {
        val client = OkHttpClient.Builder()
            .proxy(Proxy(
                Proxy.Type.SOCKS,
                InetSocketAddress("127.0.0.1", socksPort),
            ))
            .connectionPool(ConnectionPool(1, 30, TimeUnit.SECONDS))
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
        return try {
            val request = Request.Builder().url(url).head().build()
            // Closing the response returns the connection to the pool for the next request.
            client.newCall(request).execute().use { }
            val startedAt = System.nanoTime()
            client.newCall(request).execute().use { }
            (System.nanoTime() - startedAt) / 1_000_000
        } catch (_: IOException) {
            -1L
        } finally {
            // release the pooled connection and the dispatcher's threads
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    /** Send one op and wait for its id-matched reply line. */
    private fun call(request: JsonObject, timeoutMs: Long): JsonObject {
        val id = ids.getAndIncrement()
        val answer = CompletableFuture<JsonObject>()
        // Register the future before the line is written, so a reply that arrives before `get`
        // starts still finds its entry; the reader drops replies whose id has no entry.
        pending[id] = answer
        try {
            val line = json.encodeToString(JsonObject.serializer(), JsonObject(request + ("id" to JsonPrimitive(id))))
            // One lock covers the launch and the whole line, so two callers never start two cores
            // or interleave their bytes. A null writer means no core yet, or the last one exited,
            // and starts a new one.
            synchronized(this) {
                val writer = input ?: launch()
                writer.write(line)
                writer.write("\n")
                writer.flush()
            }
            // Throws TimeoutException when no reply arrives in time; the public ops turn that into
            // null, false or an ignored failure.
            return answer.get(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Removed on every exit, timeout included, so a reply that arrives late finds no entry
            // and is dropped.
            pending.remove(id)
        }
    }

    private fun launch(): Writer {
        val binary = executable
        // Throws IllegalStateException out of `call`; every public op except `measure` catches it.
        check(binary.isFile) { "ядро не найдено: ${binary.absolutePath}" }
        val child = ProcessBuilder(binary.absolutePath)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        process = child
        val writer = child.outputStream.bufferedWriter()
        input = writer

        // A daemon thread, so it never keeps the JVM alive; it ends when the core's stdout closes.
        thread(name = "speedfix-core-reader", isDaemon = true) {
            child.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.startsWith("{")) {
                        val reply = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return@forEach
                        reply["id"]?.jsonPrimitive?.longOrNull?.let { pending[it]?.complete(reply) }
                    }
                }
            }
            // the pipe closed: the core is gone
            synchronized(this) {
                // A newer core may already have been launched after this one's pipe closed; only
                // clear the fields while they still belong to this child.
                if (process === child) {
                    process = null
                    input = null
                }
            }
            val exit = runCatching { child.waitFor() }.getOrNull()
            logInfo("WindowsCore", "the core exited: $exit")
            // Fail every waiting call now instead of leaving it to its full timeout; `get` then
            // throws an ExecutionException.
            pending.values.forEach { it.completeExceptionally(IOException("ядро остановилось")) }
        }
        logInfo("WindowsCore", "started ${binary.absolutePath}")
        return writer
    }

    private fun JsonObject.string(name: String): String? {
        val primitive = this[name] as? JsonPrimitive ?: return null
        // A non-string "error" (a number, boolean or JSON null) or an empty one counts as no
        // error.
        if (!primitive.isString) return null
        return primitive.content.takeIf { it.isNotEmpty() }
    }

    // how long each kind of op may wait for its reply
    private const val START_TIMEOUT_MS = 20_000L
    private const val STOP_TIMEOUT_MS = 8_000L
    private const val FETCH_TIMEOUT_MS = 10_000L
    private const val STOP_DPI_TIMEOUT_MS = 60_000L
}
