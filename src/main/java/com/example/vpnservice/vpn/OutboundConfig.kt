package com.example.vpnservice.vpn

import com.example.vpnservice.domain.withPath
import com.example.vpnservice.domain.withStats
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The core config with every outbound (proxy, direct, block) bound to [iface], so the core's own
 * traffic leaves through that interface instead of looping into the tunnel.
 */
internal fun bindOutbounds(config: String, iface: String): String {
    val root = Json.parseToJsonElement(config).jsonObject
    val outbounds = root["outbounds"]?.jsonArray ?: return config
    val bound = outbounds.map { outbound ->
        (outbound as? JsonObject)?.withPath(listOf("streamSettings", "sockopt", "interface"), JsonPrimitive(iface)) ?: outbound
    }
    return root.withPath(listOf("outbounds"), JsonArray(bound)).toString()
}

/** The core config with the outbounds' traffic counters on. */
internal fun withOutboundStats(config: String): String =
    Json.parseToJsonElement(config).jsonObject.withStats().toString()

/** A TCP port free on loopback right now, or null when none can be bound. */
internal fun freeLocalPort(): Int? = try {
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
} catch (e: IOException) {
    null
}
