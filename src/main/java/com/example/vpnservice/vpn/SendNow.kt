package com.example.vpnservice.vpn

import com.example.vpnservice.data.mobile.QualityReporter

/** Sends the waiting reports now. */
suspend fun sendNow(): QualityReporter.Result = WindowsQualityReports.send()
