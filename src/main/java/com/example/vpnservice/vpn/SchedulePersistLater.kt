package com.example.vpnservice.vpn

import com.example.vpnservice.di.AppContainer

import kotlinx.coroutines.delay

/** Saves the reports after a short delay. */
internal suspend fun schedulePersistLater() {
    // Waits five seconds first; persist failures are reported, not thrown.
    delay(5_000L)
    try {
        AppContainer.qualityReports.persist()
    } catch (ex: Exception) {
        WindowsQualityReports.report(ex)
    }
}
