package com.example.vpnservice.geodata

import com.example.vpnservice.LocalNet
import com.example.vpnservice.StandIns
import com.example.vpnservice.data.FileSettings
import com.example.vpnservice.domain.RoutingMode
import com.example.vpnservice.ui.platform.AppSettings
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import com.example.vpnservice.vpn.WindowsLogs
import com.example.vpnservice.vpn.WindowsSettings
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SmartRoutingTest {
    private val files = listOf(WindowsGeoData.GEOIP_FILE, WindowsGeoData.GEOSITE_FILE).map { File(WindowsGeoData.directory, it) }

    /** A geo list of entries holding only their code, the way GeoDatTrimmer reads them. */
    private fun geoList(vararg codes: String) = codes.fold(ByteArray(0)) { list, code ->
        val entry = byteArrayOf(10, code.length.toByte()) + code.toByteArray()
        // Each entry holds only its code field. Lengths are written as single bytes, so a code and
        // its entry must stay under 128 bytes.
        list + byteArrayOf(10, entry.size.toByte()) + entry
    }

    private fun forgetChoice() {
        // Both settings stores are cleared and the files deleted, so hasSavedChoice starts false
        // and the setup has to act.
        AppSettings.named("geo_filters").clear()
        FileSettings.Factory.create("geo_filters").clear()
        files.forEach(File::delete)
    }

    @Test
    fun `smart routing waits for a connection, backs off a failed download and applies once the files are in`() = runBlocking<Unit> {
        val server = LocalNet.Server()
        LocalNet.startApp()
        LocalNet.disconnect()
        forgetChoice()
        val geoipPath = "/runetfreedom/russia-v2ray-rules-dat/release/geoip.dat"
        StandIns.clearReceived()
        try {
            WindowsSmartRouting.start()
            assertEquals(SmartRoutingSetupState.Waiting, WindowsSmartRouting.state.value)
            // Half a second with no request on the geoip path shows that nothing is fetched before
            // a connection exists.
            Thread.sleep(500)
            assertEquals("[]", StandIns.received(geoipPath).trim())

            // Connected: the download is tried through the local port and reaches the (routed) host,
            // which has no such file.
            val marker = WindowsLogs.entries.value.maxOfOrNull { it.id } ?: 0
            // marker is the newest log id before connecting, so only entries written after it
            // count when looking for the retry message.
            LocalNet.connect(listOf(server))
            assertTrue(StandIns.await { "raw.githubusercontent.com" in StandIns.received(geoipPath) })
            assertTrue(StandIns.await {
                WindowsLogs.entries.value.any { it.id > marker && "download failed, retrying in 15 s" in it.text } &&
                    WindowsSmartRouting.state.value == SmartRoutingSetupState.Waiting
            })
            assertFalse(GeoFilterStore().hasSavedChoice())
            assertEquals(null, VpnStatusRepository.appliedRouting.value?.mode)

            // The files in place: the next setup turns the filters on and rebuilds the connection with them.
            WindowsGeoData.directory.mkdirs()
            files[0].writeBytes(geoList("RU", "PRIVATE", "US"))
            files[1].writeBytes(geoList("PRIVATE", "CATEGORY-ADS-ALL"))
            // Started undispatched before start(), so the collector on applied is already
            // subscribed when the result is emitted.
            val applied = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { WindowsSmartRouting.applied.first() }
            WindowsSmartRouting.start()
            withTimeout(20_000) { applied.await() }
            assertTrue(StandIns.await { VpnStatusRepository.appliedRouting.value?.filtersEnabled == true })
            assertEquals(RoutingMode.ALL_EXCEPT_RU, VpnStatusRepository.appliedRouting.value!!.mode)
            assertEquals(GeoFilterConfig.SMART_DEFAULT, GeoFilterStore().load())
            // The core routes by the filters now: a Russian site goes direct.
            assertTrue(StandIns.await { VpnStatusRepository.state.value == VpnConnectionState.Connected })
            // Fetches ya.ru through the proxy port; direct download bytes above zero show the core
            // sent it outside the tunnel under ALL_EXCEPT_RU.
            LocalNet.throughPort(WindowsSettings.proxyPort.value, "https://ya.ru/")
            assertTrue(StandIns.await { (VpnStatusRepository.traffic.value?.directDownloadBytes ?: 0) > 0 })
        } finally {
            LocalNet.disconnect()
            forgetChoice()
            server.close()
        }
    }
}
