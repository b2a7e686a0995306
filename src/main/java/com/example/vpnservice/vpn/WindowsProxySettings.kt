package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg.HKEY
import com.sun.jna.platform.win32.WinReg.HKEY_CURRENT_USER
import com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/** Исход [WindowsProxySettings.reset]. */
internal enum class RegistryOutcome { Reset, Pointless, NeedsAdmin, Declined }

/**
 * Чтение и сброс системного прокси Windows: пользовательского (WinINet) и общего
 * для всех пользователей (WinHTTP).
 */
internal object WindowsProxySettings {
    private const val INTERNET_KEY =
        "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    private const val CONNECTIONS_KEY = "$INTERNET_KEY\\Connections"

    // Биты флагов в блобе настроек соединения
    private const val FLAG_DIRECT = 0x0001
    private const val FLAG_PROXY = 0x0002
    private const val FLAG_PAC = 0x0004
    private const val FLAG_AUTO_DETECT = 0x0008

    /**
     * Состояние системной настройки прокси.
     *
     * autoDetect — «Автоматическое определение параметров» из блоба настроек соединения.
     *
     * pacUrl — адрес сценария автонастройки (PAC).
     */
    internal data class State(
        val server: String?,
        val pacUrl: String?,
        val autoDetect: Boolean,
        /** Сервер системного прокси WinHTTP, общего для всех пользователей. */
        val winHttpServer: String?,
    )

    /** Разобранные настройки соединения: значимые флаги и строки. */
    internal class Connection(
        val proxy: Boolean,
        val server: String?,
        val pacOn: Boolean,
        val pac: String?,
        val autoDetect: Boolean,
    )

    fun read(): State {
        val connection = readBlob(HKEY_CURRENT_USER, CONNECTIONS_KEY, "DefaultConnectionSettings")
            ?.let(::parseConnection)
        val proxyEnable = readInt(INTERNET_KEY, "ProxyEnable") ?: 0
        /**
         * Either source switches the proxy on: ProxyEnable=1 or the PROXY flag in the blob, so a
         * blob with stale flags still counts.
         */
        val proxyOn = proxyEnable == 1 || (connection?.proxy == true)
        val server = readString(INTERNET_KEY, "ProxyServer")
            ?: connection?.server
        /**
         * A proxy that is on but has an empty server is reported as no proxy (server = null).
         */
        val proxyActive = proxyOn && server?.isNotBlank() == true
        val autoConfigUrl = readString(INTERNET_KEY, "AutoConfigURL")?.takeIf { it.isNotBlank() }
            ?: connection?.takeIf { it.pacOn }?.pac?.takeIf { it.isNotBlank() }
        return State(
            server = if (proxyActive) server else null,
            pacUrl = autoConfigUrl,
            autoDetect = connection?.autoDetect ?: false,
            winHttpServer = readBlob(
                HKEY_LOCAL_MACHINE, CONNECTIONS_KEY, "WinHttpSettings"
            )?.let(::parseConnection)
                ?.takeIf { it.proxy }?.server?.takeIf { it.isNotBlank() },
        )
    }

    /** Адреса host:port из значения ProxyServer, в том числе с ключами по схемам
     *  (вида http=host:port;https=host:port), без повторов. */
    fun endpoints(server: String): List<Endpoint> =
        server.split(';', ' ')
            .map { it.trim().substringAfter('=') }
            .filter { it.isNotEmpty() }
            .map { entry ->
                // Значение может быть записано с URL-схемой и завершающим слешем
                val hostPort = entry
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .removePrefix("socks://")
                    .trimEnd('/')
                // Порт — цифры после последнего двоеточия; адрес IPv6 в скобках без порта остаётся целиком
                val colon = hostPort.lastIndexOf(':')
                // colon > 0 means a leading colon or no colon yields no port. "host:" gives an
                // empty port, which passes the digit check and then becomes null through
                // toIntOrNull, as does a number too large for Int.
                val port = if (colon > 0) hostPort.substring(colon + 1) else null
                // For example "http=proxy:8080;https=proxy:8080" gives a single Endpoint("proxy",
                // 8080) after distinct(), while "[::1]" stays whole because it ends with "]".
                if (port != null && port.all { it.isDigit() } && !hostPort.endsWith("]")) {
                    Endpoint(hostPort.substring(0, colon), port.toIntOrNull())
                } else {
                    Endpoint(hostPort, null)
                }
            }
            .distinct()

    /** Адрес PAC-файла с портом по умолчанию. */
    fun pacEndpoint(url: String): Endpoint? = runCatching {
        val uri = URI(url)
        // URI.port is -1 when absent; a missing scheme falls through to 80.
        val port = when {
            uri.port > 0 -> uri.port
            uri.scheme.equals("https", true) -> 443
            else -> 80
        }
        // A URI without a parsable host gives null, as does a malformed URL thrown by the
        // constructor.
        val host = uri.host ?: return@runCatching null
        Endpoint(host, port)
    }.getOrNull()

    /** Адрес в разобранной форме: host:port или одиночный host. */
    internal data class Endpoint(val host: String, val port: Int?) {
        /** Адрес на этой машине (localhost, 127.x, ::1). */
        val local: Boolean
            get() = host.equals("localhost", true) ||
                host.startsWith("127.") || host == "::1" || host == "[::1]"

        override fun toString(): String = if (port != null) "$host:$port" else host
    }

    /**
     * Выключить прокси пользователя:
     *  - ProxyEnable=0;
     *  - AutoConfigURL убирается там, где есть;
     *  - в блобах настроек соединения остаётся только прямое подключение, бит
     *    автоопределения не меняется.
     * Возвращает текст ошибки или null.
     */
    fun resetUser(): String? = runCatching {
        // Returns null on success, or the message of the first exception; earlier writes are not
        // rolled back.
        Advapi32Util.registrySetIntValue(
            HKEY_CURRENT_USER, INTERNET_KEY, "ProxyEnable", 0
        )
        if (Advapi32Util.registryValueExists(HKEY_CURRENT_USER, INTERNET_KEY, "AutoConfigURL")) {
            Advapi32Util.registryDeleteValue(HKEY_CURRENT_USER, INTERNET_KEY, "AutoConfigURL")
        }
        // Флаги в обоих блобах настроек соединения пользователя
        for (name in listOf("DefaultConnectionSettings", "SavedLegacySettings")) {
            var blob = readBlob(HKEY_CURRENT_USER, CONNECTIONS_KEY, name) ?: continue
            // Offsets 4..11 are read and written below; shorter blobs would throw and abort the
            // whole reset.
            if (blob.size < 12) continue
            blob = blob.copyOf()
            val bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
            // счётчик версии блоба
            bb.putInt(4, bb.getInt(4) + 1)
            // только DIRECT, бит автоопределения остаётся как был
            bb.putInt(8, FLAG_DIRECT or (bb.getInt(8) and FLAG_AUTO_DETECT))
            Advapi32Util.registrySetBinaryValue(
                HKEY_CURRENT_USER, CONNECTIONS_KEY, name, blob
            )
        }
        // оповестить программы о смене настроек
        WindowsSystemProxy.refreshPrograms()
        logInfo("WindowsProxySettings", "the user's proxy turned off")
    }.exceptionOrNull()?.let { "не удалось изменить настройки прокси: ${it.message}" }

    /**
     * Сбросить прокси пользователя, а общесистемный (WinHTTP) — только если он был задан.
     * Отказ записи в настройки пользователя — [RegistryOutcome.Declined], отказ netsh —
     * [RegistryOutcome.NeedsAdmin]; если прокси не был включён, ничего не меняется.
     */
    fun reset(): RegistryOutcome {
        val before = read()
        if (before.server == null && before.pacUrl == null && before.winHttpServer == null) {
            return RegistryOutcome.Pointless
        }
        val userError = resetUser()
        val winHttpError = if (before.winHttpServer != null) resetWinHttp() else null
        listOfNotNull(userError, winHttpError).forEach { logInfo("WindowsProxySettings", it) }
        return when {
            userError != null -> RegistryOutcome.Declined
            winHttpError != null -> RegistryOutcome.NeedsAdmin
            else -> RegistryOutcome.Reset
        }
    }

    /** Выключить прокси, общий для всех пользователей (WinHTTP) через netsh. */
    fun resetWinHttp(): String? = runCatching {
        val process = ProcessBuilder("netsh", "winhttp", "reset", "proxy")
            .redirectErrorStream(true).start()
        // Closing stdin and draining the merged output before waiting keeps netsh from blocking on
        // input or on a full pipe.
        process.outputStream.close()
        process.inputStream.readAllBytes()
        // exitValue() is called only after waitFor() returns true, so an unfinished process never
        // throws here; a timeout or non-zero exit both give the rights message.
        if (!process.waitFor(15, TimeUnit.SECONDS) || process.exitValue() != 0) {
            // This return leaves resetWinHttp itself through the inline lambda, so it bypasses
            // exceptionOrNull().
            return "нужны права администратора, чтобы сбросить прокси WinHTTP"
        }
        logInfo("WindowsProxySettings", "WinHTTP proxy reset")
    }.exceptionOrNull()?.let { "не удалось сбросить прокси WinHTTP: ${it.message}" }

    /**
     * Разбор блоба настроек соединения: флаги (DWORD) по смещению 8, с 12 — три
     * строки, каждая как DWORD длины и байты: сервер, пропускаемая строка и адрес
     * PAC. Завершающие нули отрезаются. При ошибке разбора — null.
     */
    internal fun parseConnection(blob: ByteArray): Connection? = runCatching {
        val b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // A blob shorter than 12 bytes throws here, and runCatching turns that into null.
        val flags = b.getInt(8)
        b.position(12)
        fun nextString(): String? {
            if (b.remaining() < 4) return null
            val len = b.int
            // A negative length or one past the end yields null for this and later strings instead
            // of an exception.
            if (len < 0 || len > b.remaining()) return null
            val bytes = ByteArray(len).also(b::get)
            // ISO-8859-1 maps each byte to one char, so no byte sequence fails to decode.
            return String(bytes, Charsets.ISO_8859_1).trimEnd('\u0000')
        }
        val server = nextString()
        nextString()
        val pac = nextString()
        Connection(
            proxy = flags and FLAG_PROXY != 0,
            server = server,
            pacOn = flags and FLAG_PAC != 0,
            pac = pac,
            autoDetect = flags and FLAG_AUTO_DETECT != 0,
        )
    }.getOrNull()

    /**
     * Any registry error is treated the same as a missing value.
     */
    private fun readBlob(root: HKEY, key: String, name: String): ByteArray? = runCatching {
        if (Advapi32Util.registryValueExists(root, key, name)) {
            Advapi32Util.registryGetBinaryValue(root, key, name)
        } else null
    }.getOrNull()

    private fun readInt(key: String, name: String): Int? = runCatching {
        if (Advapi32Util.registryValueExists(HKEY_CURRENT_USER, key, name)) {
            Advapi32Util.registryGetIntValue(HKEY_CURRENT_USER, key, name)
        } else null
    }.getOrNull()

    private fun readString(key: String, name: String): String? = runCatching {
        if (Advapi32Util.registryValueExists(HKEY_CURRENT_USER, key, name)) {
            Advapi32Util.registryGetStringValue(HKEY_CURRENT_USER, key, name)
        } else null
    }.getOrNull()

}
