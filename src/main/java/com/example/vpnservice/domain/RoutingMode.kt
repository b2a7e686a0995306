package com.example.vpnservice.domain

/** What goes through the VPN. The names are stored: do not rename them. */
enum class RoutingMode {
    /** Only the enabled lists go through the VPN, the rest directly; with no list, everything goes through it. */
    ONLY_BLOCKED,

    /** Everything goes through the VPN except Russian resources. */
    ALL_EXCEPT_RU,
}
