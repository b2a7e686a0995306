package com.example.vpnservice.data

import com.russhwolf.settings.Settings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Хосты API: основной и резервные. Когда основной заблокирован, запросы к API идут на
 * первый доступный резервный ([current]); выбор сохраняется в хранилище из [attach].
 */
object ApiDomains {
    /** The primary host first, then the reserves in the order they are tried. */
    private val hosts = listOf("cabinet.example", "api.cabinet.example", "cabinet-reserve.example")
    private const val KEY_CURRENT = "current"

    /** Whether a host answers at all; any HTTP status counts, only a network failure does not. */
    internal var reachable: suspend (String) -> Boolean = ::probe

    private val switching = Mutex()
    private var log: (String) -> Unit = {}
    private var store: Settings? = null

    /** The API host in use, a bare host name. */
    @Volatile
    var current: String = hosts.first()
        private set

    fun setLog(log: (String) -> Unit) {
        this.log = log
    }

    /** Binds the store and reloads the host saved there; an unknown saved host gives the primary. */
    fun attach(settings: Settings) {
        store = settings
        current = settings.getStringOrNull(KEY_CURRENT)?.takeIf(::isApiHost) ?: hosts.first()
    }

    internal fun isApiHost(host: String): Boolean = hosts.any { it.equals(host, ignoreCase = true) }

    /** Puts [current] in place of an API host; any other URL, or text that is no URL, comes back as is. */
    fun rewrite(url: String): String {
        val host = URL_HOST.find(url)?.groups?.get(2) ?: return url
        return if (isApiHost(host.value)) url.replaceRange(host.range, current) else url
    }

    /**
     * Switches away from [failed] to the first other host that answers and keeps it. True when a
     * working host is in use (also when another caller has already switched), false when none answers.
     */
    suspend fun recover(failed: String): Boolean = switching.withLock {
        if (!current.equals(failed, ignoreCase = true)) return true
        val next = hosts.firstOrNull { !it.equals(failed, ignoreCase = true) && reachable(it) }
        if (next == null) {
            log("$failed is unreachable and no other API host answers")
            return false
        }
        current = next
        store?.putString(KEY_CURRENT, next)
        log("$failed is unreachable, switched to $next")
        true
    }

    private val probeClient by lazy { OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build() }

    private suspend fun probe(host: String): Boolean = withContext(Dispatchers.IO) {
        runCatching { probeClient.newCall(Request.Builder().url("https://$host/").head().build()).execute().close() }
            .isSuccess
    }

    private val URL_HOST = Regex("""^([a-zA-Z][a-zA-Z0-9+.-]*://)([^/:?#@\s]+)""")
}
