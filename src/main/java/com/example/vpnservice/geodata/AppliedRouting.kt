package com.example.vpnservice.geodata

import com.example.vpnservice.domain.RoutingMode

// The routing settings as they were applied.
data class AppliedRouting(
    val filtersEnabled: Boolean,
    val mode: RoutingMode?,
    val enabledFilterIds: Set<String>,
    val geoDataUpdatedAt: Long?
)
