/*
 * Holds the user's routing choice (mode, enabled filter ids, master switch) with defaults and a
 * preset that switches filtering on. It also turns a config into the effective routing state.
 */
package com.example.vpnservice.geodata

import com.example.vpnservice.domain.RoutingFilterCatalog
import com.example.vpnservice.domain.RoutingMode

data class GeoFilterConfig(
    val mode: RoutingMode = RoutingMode.ONLY_BLOCKED,
    val enabledFilterIds: Set<String> = RoutingFilterCatalog.defaultEnabledIds(),
    val filtersEnabled: Boolean = false,
) {
    companion object {
        /**
         * Only SMART_DEFAULT adds this id to the catalog defaults.
         */
        const val ADS_FILTER_ID = "geosite-category-ads"

        /** Рекомендуемый пресет «умной маршрутизации» — набор решений по умолчанию. */
        val SMART_DEFAULT = GeoFilterConfig(
            mode = RoutingMode.ALL_EXCEPT_RU,
            // К фильтрам по умолчанию добавляем адблок.
            enabledFilterIds = RoutingFilterCatalog.defaultEnabledIds() + ADS_FILTER_ID,
            filtersEnabled = true,
        )
    }
}

/** Вычисляет итоговое состояние маршрутизации. */
fun GeoFilterConfig.applied(geoDataUpdatedAt: Long?): AppliedRouting {
    // When filtering is off, the result carries no mode, filters or geodata timestamp, whatever
    // the config holds. The config itself keeps its stored values.
    if (!filtersEnabled) {
        return AppliedRouting(
            filtersEnabled = false,
            mode = null,
            enabledFilterIds = emptySet(),
            geoDataUpdatedAt = null,
        )
    }
    // The update time is passed through unchanged, and may be null.
    return AppliedRouting(
        filtersEnabled = true,
        mode = mode,
        enabledFilterIds = enabledFilterIds,
        geoDataUpdatedAt = geoDataUpdatedAt,
    )
}
