package com.example.vpnservice.domain

/** The filters on offer. Every code is in the geodata files the app downloads, so trimming keeps it. */
object RoutingFilterCatalog {
    val filters: List<RoutingFilter> = listOf(
        RoutingFilter("geosite:ru-blocked", byDefault = true),
        RoutingFilter("geoip:ru-blocked", byDefault = true),
        RoutingFilter("geosite:youtube"),
        RoutingFilter("geosite:discord"),
        RoutingFilter("geosite:telegram"),
        RoutingFilter("geoip:telegram"),
        // Ads are blocked; smart routing adds this one on top of the defaults.
        RoutingFilter("geosite:category-ads", RoutingFilter.Action.BLOCK),
    )

    fun defaultEnabledIds(): Set<String> = filters.filter { it.byDefault }.mapTo(LinkedHashSet()) { it.id }
}
