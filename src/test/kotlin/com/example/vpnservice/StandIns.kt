package com.example.vpnservice

import com.example.vpnservice.data.FileSettings
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.InstallTimes
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Test fixture: one backend stand-in (stubs/backend-standin.py) per test run, serving TLS with the
 * test certificate that the test JVM trusts. It is also the local web host: the core stand-in's
 * route file (CORE_STANDIN_ROUTE, set in pom.xml) sends every internet host the code names to it.
 */
object StandIns {
    private val tls = File("src/test/resources/tls").absoluteFile

    /** Base URL of the backend stand-in, e.g. `http://127.0.0.1:40123`. */
    val backend: String by lazy {
        val process = ProcessBuilder(
            "python3", File("stubs/backend-standin.py").absolutePath, "--port", "0",
            "--cert", File(tls, "cert.pem").path, "--key", File(tls, "key.pem").path,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start")
        val base = line.substringAfter("listening on ").trim()
        System.getenv("CORE_STANDIN_ROUTE")?.removePrefix("@")?.let { routes ->
            File(routes).apply { parentFile.mkdirs() }.writeText("*=127.0.0.1:${base.substringAfterLast(':')}")
        }
        base
    }

    /** POSTs [json] to the stand-in's [path] and returns the answer's body. */
    fun post(path: String, json: String): String = request("POST", path, json)

    /** What the stand-in recorded for [path], as its JSON text. */
    fun received(path: String): String = request("GET", "/_standin/received?path=$path", null)

    /** The requests recorded for [path], header names in lower case; read them with [at]. */
    fun requests(path: String): List<JsonObject> = Json.parseToJsonElement(received(path)).jsonArray.map { r ->
        JsonObject(r.jsonObject + ("headers" to JsonObject(r.jsonObject["headers"]!!.jsonObject.mapKeys { it.key.lowercase() })))
    }

    fun clearReceived() {
        request("DELETE", "/_standin/received", null)
    }

    private fun request(method: String, path: String, body: String?): String {
        val connection = URL(backend + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /** Runs the app as build [versionName]/[versionCode] against this stand-in (what the start sets). */
    fun useBackend(versionName: String = "1.0-test", versionCode: Int = 100) =
        AppInfo.init(versionName, versionCode, false, "testapp", { InstallTimes(0, 0) }, backend)

    /** Saves a sign-in as the sign-in service does; the subscription link is the stand-in's `/sub/<id>`. */
    fun signIn(session: String = java.util.UUID.randomUUID().toString()): String =
        "$backend/sub/$session".also { link ->
            FileSettings.Factory.create("session").apply {
                putString("session_id", session); putString("token", "tok-$session"); putString("subscription_url", link)
            }
        }

    /** Forces HTTP [code] on [path] (null: back to normal). */
    fun status(path: String, code: Int?) {
        post("/_standin/status", """{"path":"$path","code":$code}""")
    }

    /** While [block] runs, the core stand-in sends each of [hosts] to its local port instead of to the backend. */
    inline fun <T> routing(vararg hosts: Pair<String, Int>, block: () -> T): T {
        writeRoutes(hosts.joinToString("") { (host, port) -> "$host=127.0.0.1:$port," })
        try {
            return block()
        } finally {
            writeRoutes("")
        }
    }

    fun writeRoutes(extra: String) {
        val routes = System.getenv("CORE_STANDIN_ROUTE")?.removePrefix("@") ?: return
        File(routes).writeText(extra + "*=127.0.0.1:${backend.substringAfterLast(':')}")
    }

    /** Waits up to [seconds] for [condition]. */
    fun await(seconds: Long = 20, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            if (condition()) return true
            Thread.sleep(100)
        }
        return condition()
    }
}

/** The text at [keys] (object keys, or indexes into arrays), e.g. `at("body", "samples", "0", "ip4")`; null when absent. */
fun JsonElement.at(vararg keys: String): String? =
    keys.fold<String, JsonElement?>(this) { e, k -> k.toIntOrNull()?.let { (e as? JsonArray)?.getOrNull(it) } ?: (e as? JsonObject)?.get(k) }
        .let { (it as? JsonPrimitive)?.content }
