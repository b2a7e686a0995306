package com.example.vpnservice.geodata

/** Состояние данных geosite/geoip. */
data class GeoDataStatus(
    val geoipReady: Boolean,
    val geositeReady: Boolean,
    val geoipSizeBytes: Long,
    val geositeSizeBytes: Long,
    val lastUpdatedAt: Long?
)
