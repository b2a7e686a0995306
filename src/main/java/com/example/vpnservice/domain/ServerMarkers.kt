package com.example.vpnservice.domain

/** Marks in a server name (see [ServerCountry]): `⭐` recommended, `⚠` possibly blocked. */
data class ServerMarkers(val recommended: Boolean, val maybeBlocked: Boolean)

fun serverMarkersOf(name: String): ServerMarkers =
    ServerMarkers(recommended = "\u2B50" in name, maybeBlocked = "\u26A0" in name)

fun ProxyNode.getMarkers(): ServerMarkers = serverMarkersOf(name)
