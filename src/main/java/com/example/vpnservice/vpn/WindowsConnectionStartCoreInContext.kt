/*
 * Runs startCoreOrError under NonCancellable, so cancelling the calling coroutine does not cancel
 * this block, which changes the core handle and the proxy and tunnel flags together.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.geodata.GeoFilterConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun WindowsConnection.startCoreInContext(
    system: Boolean,
    portMoved: Boolean,
    tunnel: Boolean,
    routing: GeoFilterConfig?,
    node: ProxyNode,
    mode: WindowsConnectionMode,
    setSystemProxy: Ref.BooleanRef,
    startTunnel: Ref.BooleanRef,
): String? = withContext(NonCancellable) {
    // The result is the error text or null, and any follow-up work is signalled through the two
    // refs.
    startCoreOrError(
        system = system,
        portMoved = portMoved,
        tunnel = tunnel,
        routing = routing,
        node = node,
        mode = mode,
        setSystemProxy = setSystemProxy,
        startTunnel = startTunnel
    )
}
