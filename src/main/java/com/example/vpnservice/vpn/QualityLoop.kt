package com.example.vpnservice.vpn

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Chequea el estado enseguida y, a partir de entonces, intenta enviar cada
 * 30 minutos.
 */
suspend fun runQualityLoop() {
    WindowsQualityReports.refreshStatus()
    while (true) {
        try {
            WindowsQualityReports.sendIfDue()
        } catch (ce: CancellationException) {
            // Rethrown so cancellation ends the loop rather than being reported.
            throw ce
        } catch (ex: Exception) {
            WindowsQualityReports.report(ex)
        }
        // 1,800,000 ms is 30 minutes.
        delay(1_800_000L)
    }
}
