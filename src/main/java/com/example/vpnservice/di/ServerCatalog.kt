package com.example.vpnservice.di

import com.example.vpnservice.data.writeAtomically
import com.example.vpnservice.device.WindowsDevice
import com.example.vpnservice.domain.ProxyNode
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The servers of the subscription link [link]: [refresh] fetches it with the device headers and
 * keeps the answer in [cache]; [cached] reads that file back without the network. The answer's
 * headers give the plan: `x-subscription-status` (absent = unpaid) and the `expire` of
 * `subscription-userinfo` (absent or 0 = unknown).
 */
class ServerCatalog(
    private val client: HttpClient,
    private val link: () -> String?,
    private val cache: File,
) {
    /** One answer of the link: [status] is "active", "trial" or "unpaid". */
    class Snapshot(val nodes: List<ProxyNode>, val status: String, val expiresAtMs: Long?)

    /** The last answer kept for the current link; null when there is none (or it was another link's). */
    suspend fun cached(): Snapshot? = withContext(Dispatchers.IO) {
        if (!cache.isFile) return@withContext null
        val saved = Json.parseToJsonElement(cache.readText()).jsonObject
        fun field(name: String) = saved[name]?.jsonPrimitive
        if (field("link")?.content != link()) return@withContext null
        Snapshot(
            ProxyNode.parseLinks(field("body")?.content.orEmpty()),
            field("status")?.content ?: UNPAID,
            field("expiresAtMs")?.longOrNull,
        )
    }

    /** Fetches the link; throws when signed out, on a network failure or a non-2xx answer. */
    suspend fun refresh(): Snapshot {
        val url = link() ?: throw IOException("no subscription link: signed out")
        val response = client.get(url) { WindowsDevice.headers().applyTo(this) }
        if (!response.status.isSuccess()) throw IOException("HTTP ${response.status.value}")
        val body = response.bodyAsText()
        val status = response.headers["x-subscription-status"]?.trim()?.lowercase()?.ifEmpty { null } ?: UNPAID
        // "upload=0; download=0; total=0; expire=1767225600": seconds since the epoch.
        val expire = response.headers["subscription-userinfo"]?.split(';')
            ?.firstNotNullOfOrNull { it.trim().takeIf { p -> p.startsWith("expire=") }?.substringAfter('=')?.trim()?.toLongOrNull() }
            ?.takeIf { it > 0 }?.times(1000)
        val snapshot = Snapshot(ProxyNode.parseLinks(body), status, expire)
        withContext(Dispatchers.IO) {
            val json = buildJsonObject {
                put("link", url)
                put("body", body)
                put("status", status)
                put("expiresAtMs", expire)
            }
            cache.writeAtomically { it.write(json.toString().toByteArray()) }
        }
        return snapshot
    }

    private companion object {
        const val UNPAID = "unpaid"
    }
}
