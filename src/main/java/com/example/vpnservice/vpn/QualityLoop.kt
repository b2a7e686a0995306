package com.example.vpnservice.vpn

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Refreshes the status at once and from then on tries to send every
 * 30 minutes.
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
