package com.example.vpnservice.vpn

import com.example.vpnservice.LocalNet
import com.example.vpnservice.StandIns
import com.example.vpnservice.vpn.WindowsDiagnostics.Status
import com.example.vpnservice.vpn.WindowsDiagnostics.Step
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DiagnosticsTest {
    private fun item(step: Step) = WindowsDiagnostics.state.value.items.single { it.step == step }
    private fun assertStep(step: Step, status: Status, detailPart: String) = item(step).let {
        assertEquals(status, it.status, "$step: ${it.detail}")
        assertTrue(detailPart in it.detail.orEmpty(), "$step: ${it.detail}")
    }

    private fun setUp() {
        LocalNet.startApp()
        LocalNet.disconnect()
        WindowsSettings.setMode(WindowsConnectionMode.Proxy)
    }

    @Test
    fun `all 13 steps report what this machine has, and stopping DPI tools checks again`() {
        setUp()
        StandIns.backend
        // start() clears the outcome texts at once; only the run itself puts new items in place.
        val before = WindowsDiagnostics.state.value.items
        WindowsDiagnostics.start()
        assertTrue(StandIns.await { WindowsDiagnostics.state.value.let { it.items !== before && it.finished && !it.running } })
        val state = WindowsDiagnostics.state.value
        assertEquals(Step.entries, state.items.map { it.step })
        assertTrue(state.items.all { it.status in setOf(Status.Ok, Status.Warning, Status.Failed, Status.Skipped) && it.detail != null })
        assertTrue(state.advice.isNotEmpty())
        assertStep(Step.Core, Status.Ok, "")
        val network = WindowsCore.network()
        if (network == null) {
            assertStep(Step.Network, Status.Failed, "")
            assertStep(Step.Internet, Status.Skipped, "")
        } else {
            // The probes go through the core stand-in to the local web host, whose clock is this one.
            assertStep(Step.Network, Status.Ok, network.iface)
            assertStep(Step.Internet, Status.Ok, "Работает")
            assertStep(Step.Clock, Status.Ok, "")
        }
        assertStep(Step.Tun, Status.Skipped, "Прокси")
        assertStep(Step.Vpn, Status.Skipped, "")

        // The outcome of the stop goes into the step's detail on the check that follows.
        WindowsDiagnostics.stopDpi()
        assertTrue(StandIns.await {
            WindowsDiagnostics.state.value.let { s ->
                s.finished && s.dpiOutcome != null && item(Step.Dpi).detail?.endsWith(s.dpiOutcome!!) == true
            }
        }, "${WindowsDiagnostics.state.value.dpiOutcome} / ${item(Step.Dpi).detail}")
    }

    @Test
    fun `switching the TUN engine while not connected connects the selected server`() = runBlocking<Unit> {
        LocalNet.Server().use { server ->
            LocalNet.connect(listOf(server))
            setUp()
            WindowsSettings.setMode(WindowsConnectionMode.Tunnel)
            val singBox = WindowsSettings.tunSingBox.value
            val checked = WindowsDiagnostics.state.value.items
            try {
                WindowsDiagnostics.switchTunEngine()
                // The switch checks everything again afterwards; that run must end before the next test.
                assertTrue(StandIns.await(60) {
                    WindowsDiagnostics.state.value.let { !it.fixing && it.engineOutcome != null && it.items !== checked && it.finished && !it.running }
                })
                assertEquals(!singBox, WindowsSettings.tunSingBox.value)
                // A tunnel needs Windows, so here the connect it started never comes up within the wait.
                assertEquals("Переключили, но подключиться всё равно не получилось.", WindowsDiagnostics.state.value.engineOutcome)
            } finally {
                setUp()
            }
        }
    }

    @Test
    fun `the port must be free while disconnected and answer while connected`() = runBlocking<Unit> {
        setUp()
        val port = LocalNet.freePort()
        WindowsSettings.setProxyPort(port)
        WindowsDiagnostics.run(false)
        assertStep(Step.Port, Status.Ok, "$port свободен")
        LocalNet.Server().use { holder ->
            WindowsSettings.setProxyPort(holder.port)
            WindowsDiagnostics.run(false)
            assertStep(Step.Port, Status.Failed, "Порт ${holder.port} занят")
            assertTrue(WindowsDiagnostics.state.value.advice.any { "${holder.port + 1}" in it })
            try {
                VpnStatusRepository.setState(VpnConnectionState.Connected)
                WindowsDiagnostics.run(false)
                assertStep(Step.Port, Status.Ok, "принимает соединения на 127.0.0.1:${holder.port}")
                // The holder is no proxy: nothing opens through it.
                assertStep(Step.Vpn, Status.Failed, "сайты не открываются")
                holder.close()
                WindowsDiagnostics.run(false)
                assertStep(Step.Port, Status.Failed, "Подключено, но 127.0.0.1:${holder.port} не отвечает")
            } finally {
                VpnStatusRepository.setState(VpnConnectionState.Disconnected)
            }
        }
    }

    @Test
    fun `the clock is judged by the first dated answer`() = runBlocking<Unit> {
        setUp()
        fun date(shiftSeconds: Long) = "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(shiftSeconds))
        suspend fun clockWith(gstatic: String?, yaRu: String?) = LocalNet.Https { head ->
            val dated = if ("www.gstatic.com" in head) gstatic else yaRu
            LocalNet.answer(if ("www.gstatic.com" in head) "204 No Content" else "200 OK", "", *listOfNotNull(dated).toTypedArray())
        }.use { https ->
            StandIns.routing("www.gstatic.com" to https.port, "ya.ru" to https.port) { WindowsDiagnostics.run(false) }
        }
        // No date at all: nothing to compare with.
        clockWith(null, null)
        assertStep(Step.Internet, Status.Ok, "Работает")
        assertStep(Step.Clock, Status.Skipped, "Нужен интернет")
        // The first site gives no date, the second one 90 s behind: this clock is ahead.
        clockWith(null, date(-90))
        assertStep(Step.Clock, Status.Warning, "спешат на 1 мин")
        // The first dated answer, 10 min ahead, wins over the second's right time.
        clockWith(date(600), date(0))
        assertStep(Step.Clock, Status.Failed, "отстают на")
        assertTrue(WindowsDiagnostics.state.value.advice.any { "автоматически" in it })
    }
}
