package com.example.vpnservice.vpn

import com.example.vpnservice.data.mobile.QualityReporter

/** Envia ahora los informes pendientes. */
suspend fun sendNow(): QualityReporter.Result = WindowsQualityReports.send()
