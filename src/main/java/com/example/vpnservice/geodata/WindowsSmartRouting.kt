/*
 * Sets up geo-based routing on Windows in the background. A loop waits until the VPN is connected
 * and checks every 30 s whether setup is due. When it is, setUp downloads the two geo data files
 * and reports their combined progress through state. On the first success it saves the default
 * filter choice and, if still connected, reapplies routing and signals applied. A mutex keeps
 * setup runs from overlapping, and failed downloads back off before the next try.
 */
package com.example.vpnservice.geodata

import com.example.vpnservice.ui.platform.logInfo
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object WindowsSmartRouting {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and any other loops
     * launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val running = Mutex()

    /** Share of the progress given to the first file; the second file fills the rest. */
    private const val GEOIP_SHARE = 0.2f

    private val _state = MutableStateFlow<SmartRoutingSetupState>(SmartRoutingSetupState.Idle)
    val state: StateFlow<SmartRoutingSetupState> = _state.asStateFlow()

    /** Emits when smart routing is first turned on while connected. */
    private val _applied = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val applied: SharedFlow<Unit> = _applied

    /**
     * Each call launches another loop, and the running mutex serialises their setUp calls.
     */
    fun start() {
        val store = GeoFilterStore()
        if (!store.hasSavedChoice()) {
            // Straight away, before the download starts.
            _state.value = SmartRoutingSetupState.Waiting
        }
        scope.launch {
            var failures = 0
            var nextTry = 0L
            while (true) {
                // Suspends here on every pass while disconnected, so checks and downloads only
                // happen when connected.
                VpnStatusRepository.state.first { it == VpnConnectionState.Connected }
                // nextTry starts at 0, so the first due check may download at once. After a
                // failure, later passes skip setup until the backoff time has passed.
                if (due(store) && System.currentTimeMillis() >= nextTry) {
                    if (setUp(store)) {
                        failures = 0
                    } else {
                        // Failed: back off exponentially before the next try.
                        val retryMs = (FIRST_RETRY_DELAY_MS shl minOf(failures, 6))
                            .coerceAtMost(MAX_RETRY_DELAY_MS)
                        // retryMs is computed from failures before this increment: 15 s, 30 s, 60
                        // s and so on. The shift is capped at 6, so from the seventh failure on it
                        // is 15 s shl 6 = 960 s.
                        failures++
                        nextTry = System.currentTimeMillis() + retryMs
                        logInfo("WindowsSmartRouting", "GeoIP/GeoSite download failed, retrying in ${retryMs / 1000} s")
                    }
                }
                delay(CHECK_WHILE_CONNECTED_MS)
            }
        }
    }

    /** Setup is due without a saved choice, or when filters are on but the data files are missing. */
    private fun due(store: GeoFilterStore): Boolean =
        !store.hasSavedChoice() || store.load().let { it.filtersEnabled && !WindowsGeoData.isReady() }

    /** False means a download error: time to try again. */
    private suspend fun setUp(store: GeoFilterStore): Boolean = running.withLock {
        // Rechecked under the lock, because another run may have finished setup while this one
        // waited.
        if (!due(store)) {
            _state.value = SmartRoutingSetupState.Idle
            return@withLock true
        }
        if (!WindowsGeoData.isReady()) {
            _state.value = SmartRoutingSetupState.Downloading(0f)
            val port = WindowsSettings.proxyPort.value
            val downloaded = WindowsGeoData.downloadLatest(port) { progress ->
                progress.fraction?.let { fraction ->
                    // Two files. Measure both out to 100% in a row, not separately.
                    val share = if (progress.number == 1) fraction * GEOIP_SHARE
                                else GEOIP_SHARE + fraction * (1f - GEOIP_SHARE)
                    // Example: file 1 at 50% gives 0.5 × 0.2 = 0.1, and file 2 at 50% gives 0.2 +
                    // 0.5 × 0.8 = 0.6. Updates without a fraction leave the state unchanged.
                    _state.value = SmartRoutingSetupState.Downloading(share)
                }
            }
            if (downloaded.isFailure) {
                logInfo("WindowsSmartRouting", "download failed: ${downloaded.exceptionOrNull()?.message}")
                // Back to waiting for the next try.
                _state.value = SmartRoutingSetupState.Waiting
                return@withLock false
            }
        }

        _state.value = SmartRoutingSetupState.Idle
        // Read before save, since saving makes hasSavedChoice true.
        val isFirst = !store.hasSavedChoice()
        if (isFirst) {
            store.save(GeoFilterConfig.SMART_DEFAULT)
            logInfo("WindowsSmartRouting", "smart routing turned on")
        } else {
            logInfo("WindowsSmartRouting", "routing filters' files in")
        }

        // With filters off, setup counts as done and routing is not reapplied.
        if (!store.load().filtersEnabled) return@withLock true

        if (VpnStatusRepository.state.value == VpnConnectionState.Connected) {
            withContext(Dispatchers.Main) { WindowsConnection.reapplyRouting() }
            // Only the first setup is announced.
            if (isFirst) _applied.tryEmit(Unit)
            return@withLock true
        }
        true
    }

    private const val FIRST_RETRY_DELAY_MS = 15_000L
    private const val MAX_RETRY_DELAY_MS = 60 * 60_000L
    private const val CHECK_WHILE_CONNECTED_MS = 30_000L
}
