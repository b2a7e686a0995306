package com.example.vpnservice.domain

/** Where a server's traffic leaves, read from its name's flags (see [ServerCountry]). */
enum class RussianRoute {
    /** Egress outside RU, or no route in the name (a WL bridge included). */
    None,

    /** A plain server in RU. */
    Russian,

    /** A bridge (several flags) whose real egress is RU. */
    Bridge;

    companion object {
        fun of(name: String): RussianRoute {
            val route = ServerCountry.countries(ServerCountry.groupOf(name))
            return when {
                route.lastOrNull() != "RU" -> None
                route.size > 1 -> Bridge
                else -> Russian
            }
        }
    }
}
