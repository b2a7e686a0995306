package com.example.vpnservice.domain

enum class RoutingFilterType { GEOIP, GEOSITE }

/**
 * A list of the geodata files, matched as [matcher] ("geoip:<code>" or "geosite:<code>"). Its [id],
 * the form kept in settings, is the matcher with '-' for ':' ("geosite-category-ads").
 */
data class RoutingFilter(
    val matcher: String,
    val action: Action = Action.PROXY,
    val byDefault: Boolean = false,
) {
    /** What the core does with a match: send it through the VPN, or drop it. */
    enum class Action { PROXY, BLOCK }

    val id: String get() = matcher.replace(':', '-')

    val type: RoutingFilterType
        get() = if (matcher.startsWith("geoip:")) RoutingFilterType.GEOIP else RoutingFilterType.GEOSITE
}
