/*
 * Fetches a platform-specific changelog over HTTP and turns its JSON into entries, reporting
 * errors through Result instead of throwing. The URL joins baseUrl, which falls back to the fixed
 * address when the configured one is blank, with a path rebuilt from platform on each call. parse
 * filters the "entries" array using the string and strings helpers.
 */
package com.example.vpnservice.update

import com.example.vpnservice.data.createHttpClient
import com.example.vpnservice.data.installApiDomains
import com.example.vpnservice.ui.platform.AppInfo
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException

object Changelog {

    var platform: String = "android"

    private const val CABINET_URL = "https://cabinet.example"

    private val path: String
        get() = "/api/app/$platform/changelog"

    /**
     * Built on first use and then shared by every load call.
     */
    private val client: HttpClient by lazy {
        createHttpClient().installApiDomains()
    }

    private val baseUrl: String
        get() = AppInfo.updateBaseUrl.ifBlank { CABINET_URL }

    private const val CONNECT_TIMEOUT_MS = 15_000L
    private const val SOCKET_TIMEOUT_MS = 30_000L

    suspend fun load(): Result<List<ChangelogEntry>> = try {
        val response = client.get(baseUrl + path) {
            timeout {
                connectTimeoutMillis = CONNECT_TIMEOUT_MS
                socketTimeoutMillis = SOCKET_TIMEOUT_MS
            }
        }
        // Any non-2xx status becomes a failure carrying the numeric code.
        if (!response.status.isSuccess()) {
            error("HTTP ${response.status.value}")
        }
        // An empty body parses as an empty object and so yields an empty list.
        val body = response.bodyAsText().ifEmpty { "{}" }
        val obj = Json.parseToJsonElement(body).jsonObject
        Result.success(parse(obj["entries"] as? JsonArray))
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being wrapped in a failure
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun parse(entries: JsonArray?): List<ChangelogEntry> =
        entries?.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            val changes = strings(o["changes"] as? JsonArray)
            // Items without a nonblank version are dropped; a blank or "null" date becomes null.
            val version = o.string("version")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val date = o.string("date")?.takeIf { it.isNotBlank() && it != "null" }
            // Entries with no usable change lines are dropped as well.
            if (changes.isEmpty()) null else ChangelogEntry(version, date, changes)
        } ?: emptyList()
}

internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * Keeps nonblank primitive items, skipping JSON null and the literal text "null".
 */
internal fun strings(arr: JsonArray?): List<String> =
    arr?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content?.takeIf { s -> s.isNotBlank() && s != "null" } }
        ?: emptyList()
