/*
 * Pairs a routing mode with package names, defaulting to ALL with an empty set.
 */
package com.example.vpnservice.routing

data class AppRoutingConfig(
    val mode: AppRoutingMode = AppRoutingMode.ALL,
    val packageNames: Set<String> = emptySet()
)
