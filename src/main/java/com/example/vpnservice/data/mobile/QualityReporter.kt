package com.example.vpnservice.data.mobile

import com.example.vpnservice.data.ApiDomains
import com.example.vpnservice.data.createHttpClient
import com.example.vpnservice.data.installApiDomains
import com.example.vpnservice.data.writeAtomically
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.geodata.WindowsGeoData
import com.example.vpnservice.ui.platform.AppInfo
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The server a sample measured: its key, name and address. */
data class QualityNode(val key: String, val name: String, val host: String, val port: Int)

/**
 * One conclusive server test: the network it ran on ([operator] is the carrier, blank where there is
 * none), the public addresses seen on that network, the server, and its latency at [atMs] (null: the
 * server failed).
 */
data class QualitySample(
    val networkId: String,
    val networkKind: String,
    val operator: String,
    val ip4: String?,
    val ip6: String?,
    val node: QualityNode,
    val latencyMs: Long?,
    val atMs: Long,
)

/**
 * Samples waiting to be sent to the backend, kept in [file] across restarts.
 *
 * Samples belong to the sign-in session they were taken in: when the session changes, the waiting
 * samples are dropped and the epoch advances, so a test that began before the change no longer counts.
 */
class QualityReporter(private val file: File = File(WindowsGeoData.directory.parentFile, "quality.json")) {

    sealed interface Result {
        data class Sent(val count: Int) : Result
        data object NothingToSend : Result
        data class Failed(val reason: String) : Result
    }

    private val lock = Any()
    private val fileLock = Any()
    private val sendLock = Mutex()
    private val samples = ArrayList<QualitySample>()
    private var session: String? = null
    private var currentEpoch = 0
    private val client by lazy { createHttpClient().installApiDomains() }

    /** When the last batch reached the backend; null: never. */
    @Volatile
    var lastSentAtMs: Long? = null
        private set

    init {
        // An unreadable file is left to be overwritten by the next persist: the samples start empty.
        runCatching {
            if (file.isFile) {
                val saved = Json.parseToJsonElement(file.readText()).jsonObject
                session = saved.text("session")
                lastSentAtMs = saved["lastSentAtMs"]?.jsonPrimitive?.longOrNull
                (saved["samples"] as? JsonArray)?.mapNotNullTo(samples) { (it as? JsonObject)?.let(::sampleOf) }
            }
        }
    }

    /** The epoch in force now; a sample recorded with another one is dropped. */
    val epoch: Int
        get() = synchronized(lock) { followSession(); currentEpoch }

    val pendingCount: Int
        get() = synchronized(lock) { followSession(); samples.size }

    /** Keeps [sample] unless [epoch] is stale. */
    fun record(sample: QualitySample, epoch: Int): Boolean = synchronized(lock) {
        followSession()
        if (epoch != currentEpoch) return false
        samples += sample
        true
    }

    /** Writes the waiting samples and the last send time to [file] (a temp file, then a move). */
    fun persist() {
        // The state is read under the file lock too, so an older state never overwrites a newer one.
        synchronized(fileLock) {
            val text = synchronized(lock) {
                buildJsonObject {
                    put("session", session)
                    put("lastSentAtMs", lastSentAtMs)
                    put("samples", JsonArray(samples.map { it.toJson() }))
                }.toString()
            }
            file.writeAtomically { it.write(text.toByteArray()) }
        }
    }

    /**
     * POSTs the waiting samples to `{base}/api/app/quality`, as the signed-in session when there is one.
     * Only a 2xx answer removes what was sent and sets [lastSentAtMs].
     */
    suspend fun send(): Result = sendLock.withLock {
        val batch = synchronized(lock) { followSession(); samples.toList() }
        if (batch.isEmpty()) return Result.NothingToSend
        val token = AppContainer.authSession.token
        val body = buildJsonObject { put("samples", JsonArray(batch.map { it.toJson() })) }.toString()
        val status = try {
            client.post(ApiDomains.rewrite("${AppInfo.updateBaseUrl.ifBlank { CABINET_URL }}/api/app/quality")) {
                token?.let { bearerAuth(it) }
                setBody(TextContent(body, ContentType.Application.Json))
            }.status
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.Failed(e.message ?: e.toString())
        }
        if (!status.isSuccess()) return Result.Failed("HTTP ${status.value}")
        synchronized(lock) {
            // By identity: samples recorded meanwhile stay, and a session change has already dropped the batch.
            samples.removeAll { kept -> batch.any { it === kept } }
            lastSentAtMs = System.currentTimeMillis()
        }
        Result.Sent(batch.size)
    }

    // Called under lock.
    private fun followSession() {
        val now = AppContainer.authSession.currentSessionId
        if (now != session) {
            session = now
            currentEpoch++
            samples.clear()
        }
    }

    private fun QualitySample.toJson() = buildJsonObject {
        put("networkId", networkId)
        put("networkKind", networkKind)
        put("operator", operator)
        put("ip4", ip4)
        put("ip6", ip6)
        putJsonObject("node") {
            put("key", node.key)
            put("name", node.name)
            put("host", node.host)
            put("port", node.port)
        }
        put("latencyMs", latencyMs)
        put("atMs", atMs)
    }

    // A saved sample missing a required field is skipped.
    private fun sampleOf(o: JsonObject): QualitySample? = runCatching {
        val node = o["node"]!!.jsonObject
        QualitySample(
            o.text("networkId")!!, o.text("networkKind")!!, o.text("operator").orEmpty(),
            o.text("ip4"), o.text("ip6"),
            QualityNode(node.text("key")!!, node.text("name")!!, node.text("host")!!, node["port"]!!.jsonPrimitive.int),
            o["latencyMs"]?.jsonPrimitive?.longOrNull, o["atMs"]!!.jsonPrimitive.long,
        )
    }.getOrNull()

    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        const val CABINET_URL = "https://cabinet.example"
    }
}
