package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo
import com.sun.jna.Native
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinUser
import java.io.BufferedReader
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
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
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Режим TUN на Windows.
 *
 * Адаптер поднимает отдельный helper, запущенный с правами администратора
 * (через UAC). Приложение общается с ним по loopback-сокету строками JSON.
 */
object WindowsTun {
    private val json = Json { ignoreUnknownKeys = true }
    private val ids = AtomicLong(1)

    @Volatile
    private var helper: Helper? = null
    private var lastLaunchError: String? = null

    /** Сколько ждём подключения helper-а, пока пользователь отвечает на окно UAC. */
    private const val CONNECT_TIMEOUT_MS = 120_000
    /** Запуск ядра. */
    private const val UP_TIMEOUT_MS = 30_000L
    /**
     * Used for app-list reloads and as the wait for the reader thread in closeHelper.
     */
    private const val DOWN_TIMEOUT_MS = 12_000L
    /** Остановка ядра. */
    private const val CLEANUP_TIMEOUT_MS = 12_000L
    /** Запросы к файрволу и остановка DPI-обхода. */
    private const val FIREWALL_TIMEOUT_MS = 60_000L
    /** Отказ в UAC (`ERROR_CANCELLED`). */
    private const val ERROR_CANCELLED = 1223

    /**
     * Поднимает helper и просит его развернуть TUN. Null — успех.
     */
    fun start(socksPort: Int, apps: JsonObject): String? {
        // Reusing a live helper avoids another UAC prompt.
        val current = helper ?: launchHelper() ?: return lastLaunchError
        val engine = if (WindowsSettings.tunSingBox.value) "singbox" else "xray"
        // On a duplicate key the added keys win, so "op", "socksPort" and "engine" override any in
        // apps.
        val request = JsonObject(apps + buildJsonObject {
            put("op", "up")
            put("socksPort", socksPort)
            put("engine", engine)
        })
        val error = call(current, request, UP_TIMEOUT_MS)
        // чужой helper не закрываем: его мог успеть заменить новый
        if (!error.isNullOrEmpty() && this.helper === current) closeHelper(current)
        return error
    }

    /**
     * Просит helper перечитать список приложений развёрнутого ядра. `null` —
     * режим не активен и применять нечего.
     */
    fun setApps(apps: JsonObject): String? = helper?.let {
        call(it, JsonObject(apps + ("op" to JsonPrimitive("apps"))), DOWN_TIMEOUT_MS, closeOnFailure = false)
    }

    /**
     * Передаёт helper-у список программ для правил файрвола. `null` — режим
     * не активен.
     */
    fun fixFirewall(programs: List<String>): Boolean? = helper?.let {
        val request = buildJsonObject {
            put("op", "firewall")
            put("programs", JsonArray(programs.map { JsonPrimitive(it) }))
        }
        // провал оставляет helper живым
        call(it, request, FIREWALL_TIMEOUT_MS, closeOnFailure = false) == null
    }

    /**
     * Просит helper остановить DPI-обход. `null` — режим не активен.
     */
    fun stopDpi(): Boolean? = helper?.let {
        val request = buildJsonObject { put("op", "stopdpi") }
        // провал оставляет helper живым
        call(it, request, FIREWALL_TIMEOUT_MS, closeOnFailure = false) == null
    }

    /**
     * Снимает TUN. После успеха соединение не рвём: следующий запуск не
     * платит за ещё один UAC.
     */
    fun stop() {
        val current = helper ?: return
        val error = call(current, buildJsonObject { put("op", "down") }, CLEANUP_TIMEOUT_MS)
        // после ошибки рвём helper, но не чужой: его мог успеть заменить новый
        if (error != null && this.helper === current) {
            closeHelper(current)
            logInfo("WindowsTun", error)
        }
    }

    /**
     * Поднимает helper. Возвращает null и кладёт причину в [lastLaunchError].
     */
    private fun launchHelper(): Helper? {
        // Port 0 picks a free port on loopback only, with a backlog of one. The listener closes
        // when this block ends, but the accepted socket lives on.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { listener ->
            val token = ByteArray(24).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }

            val info = ShellAPI.SHELLEXECUTEINFO().apply {
                // "runas" triggers the UAC prompt, so the helper runs elevated.
                lpVerb = "runas"
                lpFile = WindowsCore.executable.absolutePath
                lpParameters = "-tun-helper ${listener.localPort} $token"
                lpDirectory = WindowsCore.executable.parentFile.absolutePath
                nShow = WinUser.SW_HIDE
            }
            if (!Shell32.INSTANCE.ShellExecuteEx(info)) {
                // Read the error right after the failed call, before another native call can
                // overwrite it.
                val error = Native.getLastError()
                lastLaunchError = if (error == ERROR_CANCELLED) {
                    "для режима TUN нужны права администратора"
                } else {
                    "не удалось запустить туннель (код $error)"
                }
                return null
            }

            // Accept waits up to two minutes so the user has time to answer the UAC prompt.
            listener.soTimeout = CONNECT_TIMEOUT_MS
            val socket = try {
                listener.accept()
            } catch (e: SocketTimeoutException) {
                lastLaunchError = "туннель не ответил"
                return null
            }

            // чужой коннект на loopback отсекаем токеном
            val reader = socket.getInputStream().bufferedReader()
            socket.soTimeout = 5_000
            // A timeout or broken read gives null, which never matches the token.
            val greeting = runCatching { reader.readLine() }.getOrNull()
            if (greeting != token) {
                socket.close()
                lastLaunchError = "туннель не ответил"
                return null
            }
            // Zero means reads never time out, because the listener thread waits for replies
            // indefinitely.
            socket.soTimeout = 0

            val client = Helper(socket)
            // Publish the helper before the listener starts, so its cleanup can recognise it as
            // current.
            helper = client
            listen(client, reader)
            return client
        }
    }

    /**
     * Слушает ответы helper-а и раздаёт их ожидающим [call] по номеру запроса.
     */
    private fun listen(current: Helper, reader: BufferedReader) {
        thread(isDaemon = true, name = "speedfix-tun") {
            runCatching {
                while (true) {
                    val line = reader.readLine() ?: break
                    // Malformed lines are skipped. Replies with no numeric id, or whose request
                    // has already given up, are dropped.
                    val message = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
                    message["id"]?.jsonPrimitive?.longOrNull?.let { current.pending[it]?.complete(message) }
                }
            }
            // Clears the field only if no newer helper has replaced this one.
            synchronized(this) {
                if (helper === current) helper = null
            }
            logInfo("WindowsTun", "the helper is gone")
            runCatching { current.socket.close() }
            // Lets closeHelper stop waiting.
            current.closed.complete(Unit)
            // ждущие ответа запросы больше его не получат
            current.pending.values.forEach {
                // Futures that were already completed are left unchanged.
                it.completeExceptionally(IOException("туннель остановился"))
            }
        }
    }

    /**
     * Шлёт просьбу и ждёт ответ. Возвращает текст ошибки от helper-а или
     * сообщение об ошибке канала, null — успех.
     */
    private fun call(
        current: Helper,
        request: JsonObject,
        timeoutMs: Long,
        closeOnFailure: Boolean = true,
    ): String? {
        // Ids come from one counter, so they stay unique across helpers.
        val id = ids.getAndIncrement()
        val pending = CompletableFuture<JsonObject>()
        // Register before sending, so a fast reply cannot arrive before anyone is waiting for it.
        current.pending[id] = pending
        try {
            try {
                // Each request is one JSON line, and the lock stops concurrent calls from
                // interleaving.
                synchronized(this) {
                    current.output.write(
                        json.encodeToString(JsonObject.serializer(), JsonObject(request + ("id" to JsonPrimitive(id)))),
                    )
                    current.output.write("\n")
                    current.output.flush()
                }
                val answer = pending.get(timeoutMs, TimeUnit.MILLISECONDS)
                // A missing or empty "error" means success. A non-primitive "error" is also
                // treated as success.
                return (answer["error"] as? JsonPrimitive)?.content?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                // таймаут или обрыв канала
                if (closeOnFailure) closeHelper(current)
                // Failures from get() wrap the real cause; a timeout may carry no message.
                return "туннель: ${e.cause?.message ?: e.message ?: e}"
            }
        } finally {
            // Once this is removed, a late reply finds no waiter and is ignored.
            current.pending.remove(id)
        }
    }

    /**
     * Закрывает соединение с helper-ом: закрывает вывод, ждёт, пока поток
     * чтения увидит конец, и закрывает сокет.
     */
    private fun closeHelper(current: Helper) {
        synchronized(this) {
            if (helper === current) helper = null
        }
        // Sends end-of-stream, so the helper can finish and close its side.
        runCatching { current.socket.shutdownOutput() }
        // даём helper-у закрыть соединение со своей стороны
        runCatching { current.closed.get(DOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
        runCatching { current.socket.close() }
    }

    /**
     * One elevated connection. Pending maps request ids to waiting calls, and closed completes
     * when the reader thread ends.
     */
    private class Helper(val socket: Socket) {
        val output = socket.getOutputStream().bufferedWriter()
        val pending = ConcurrentHashMap<Long, CompletableFuture<JsonObject>>()
        val closed = CompletableFuture<Unit>()
    }
}
