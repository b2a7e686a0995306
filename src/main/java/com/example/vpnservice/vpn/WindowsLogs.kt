package com.example.vpnservice.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Live diagnostic log for the Windows tab. Several sources are captured in one timeline so they
 *  can be read together:
 *
 *   - **conn** — connection lines reported by the core.
 *   - **dns** — DNS lines reported by the core.
 *   - **error / warning / info** — the core's other lines, by the kind it reports.
 *   - **app** — messages the app itself reports via [app].
 *
 *  While watched (watch/unwatch), this object polls the core's log and merges the new entries into
 *  one bounded timeline. */
object WindowsLogs {
    enum class Kind { Connection, Dns, Error, Warning, Info, App }

    /**
     * id comes from nextId, so it is unique and increases in creation order, not necessarily in
     * timeMs order.
     */
    data class Entry(val id: Long, val timeMs: Long, val kind: Kind, val text: String)

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    /** Record a message reported by the app itself. */
    fun app(
        tag: String,
        message: String,
    ) = add(listOf(Kind.App to "$tag: $message"), System.currentTimeMillis())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var poller: Job? = null
    private var watchers = 0 // number of active watchers; polling stops when it drops to zero
    /**
     * Cursor into the core's log. It advances only after a non-empty page, and clear leaves it
     * alone, so cleared lines are not fetched again.
     */
    private var coreSince = 0L
    private val coreRead = Any()
    private var nextId = 1L
    private const val CAPACITY = 5_000
    private const val POLL_MS = 800L

    /** Start reading the core's real-time activity; each call is balanced by [unwatch]. */
    @Synchronized
    fun watch() {
        watchers++
        if (poller?.isActive == true) return
        poller =
            scope.launch {
                while (isActive) {
                    // A poller cancelled mid-read still finishes that read; the lock makes the
                    // next poller wait for it, so a page is never merged twice.
                    synchronized(coreRead) { readCore() }
                    delay(POLL_MS)
                }
            }
    }

    @Synchronized
    fun unwatch() {
        // Clamped at zero so that an extra unwatch cannot leave the count negative, which would
        // stop a later watch/unwatch pair from cancelling the poller.
        watchers = (watchers - 1).coerceAtLeast(0)
        if (watchers == 0) {
            poller?.cancel()
            poller = null
        }
    }

    fun clear() {
        _entries.value = emptyList()
    }

    /** Start the core with a direct-outbound SOCKS inbound on [port] and measure a few URLs
     *  through it, so the core produces real connection and DNS activity. */
    fun directForSnapshots(port: Int) {
        // The inbound listens on loopback only; UseIP makes the freedom outbound resolve through
        // the dns servers listed here.
        val config =
            """
            {"inbounds":[{"tag":"socks","port":$port,"listen":"127.0.0.1","protocol":"socks","settings":{"udp":true},
              "sniffing":{"enabled":true,"destOverride":["http","tls"]}}],
             "outbounds":[{"tag":"direct","protocol":"freedom","settings":{"domainStrategy":"UseIP"}}],
             "dns":{"servers":["https://1.1.1.1/dns-query","localhost"]}}
        """.trimIndent()
        WindowsCore.start(config, false)
        // The last host does not resolve, so a failing lookup shows up as well.
        listOf(
            "https://example.com/",
            "https://www.gstatic.com/generate_204",
            "https://nonexistent.invalid/",
        ).forEach { WindowsCore.measure(port, it, 6_000) }
    }

    /** Drain + merge the core's new entries. Loops while a full page came back so a backlog of
     *  2000+ lines catches up in one tick instead of needing many 800ms ticks. */
    private fun readCore() {
        do {
            // A null page ends this tick; the same cursor is retried after POLL_MS.
            val page = WindowsCore.logs(coreSince) ?: return
            if (page.lines.isEmpty()) return
            coreSince = page.next
            synchronized(this) {
                val fresh =
                    page.lines.map { line ->
                        Entry(
                            id = nextId++,
                            timeMs = line.timeMs,
                            kind = kindOf(line.kind),
                            text = line.text,
                        )
                    }
                // Re-sort by timestamp (stable, so lines stamped within the same millisecond keep
                // their relative order) and keep only the newest entries.
                _entries.update { (it + fresh).sortedBy { entry -> entry.timeMs }.takeLast(CAPACITY) }
            }
        } while (page.lines.size >= 2_000) // a full page means more is buffered; don't wait for the next tick
    }

    private fun add(
        lines: List<Pair<Kind, String>>,
        timeMs: Long,
    ) = synchronized(this) {
        val fresh =
            lines.map { (kind, text) ->
                Entry(id = nextId++, timeMs = timeMs, kind = kind, text = text)
            }
        // App entries are appended without sorting; the next core merge sorts them in by timeMs.
        _entries.update { (it + fresh).takeLast(CAPACITY) }
    }

    private fun kindOf(kind: String): Kind =
        when (kind) {
            "conn" -> Kind.Connection
            "dns" -> Kind.Dns
            "error" -> Kind.Error
            "warning" -> Kind.Warning
            else -> Kind.Info
        }
}
