/*
 * Brings the given node up on the core in the connection mode chosen in WindowsSettings, then
 * checks that the server answers before starting the tunnel or system proxy. Core work runs on
 * WindowsConnection.coreThread, and an active check follows each step so a cancelled apply stops
 * before publishing anything. On success it records key, routing, Connected state and exit IP in
 * VpnStatusRepository, then starts or notifies the server monitor and the traffic loop. On failure
 * during a switch to a different server it reconnects to the previous node; otherwise it reports
 * the failure.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.domain.monitor.SwitchOrigin
import com.example.vpnservice.domain.monitor.SwitchOutcome
import com.example.vpnservice.geodata.GeoFilterConfig
import com.example.vpnservice.geodata.WindowsGeoData
import com.example.vpnservice.geodata.applied
import com.example.vpnservice.ui.platform.logInfo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When seq is null, each published SwitchOutcome takes the next WindowsConnection.switchSeq value
 * instead.
 */
internal suspend fun CoroutineScope.applyConnection(
    previous: ProxyNode?, node: ProxyNode, seq: Long?, key: String,
    origin: SwitchOrigin, switching: Boolean,
) {
    val mode = WindowsSettings.mode.value
    val startProxy = mode == WindowsConnectionMode.SystemProxy
    val startTunnel = mode == WindowsConnectionMode.Tunnel
    val geo = WindowsGeoData.routing()
    val port = WindowsSettings.proxyPort.value
    // a changed TUN engine needs a new helper start, just like a moved port
    val portChanged = WindowsConnection.appliedPort != port ||
        WindowsConnection.appliedSingBox != WindowsSettings.tunSingBox.value
    val needProxy = Ref.BooleanRef()
    val needTunnel = Ref.BooleanRef()
    // startCoreInContext fills needProxy and needTunnel as out-parameters; a non-null result is the failure
    // message.
    var fail = withContext(WindowsConnection.coreThread) {
        WindowsConnection.startCoreInContext(startProxy, portChanged, startTunnel, geo, node, mode, needProxy, needTunnel)
    }
    // Stops a cancelled apply before the server probe and before any state is published.
    ensureActive()
    // The probe and tunnel start run only if the core asked for proxy or tunnel work; with neither
    // flag set and no failure, control goes straight to the success path.
    if (fail == null && (needProxy.element || needTunnel.element)) {
        // настройки применяются только если сервер отвечает через поднятое ядро
        fail = if (!WindowsConnection.serverAnswers()) {
            "\u0441\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442 \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439"
        } else {
            // NonCancellable keeps cancellation from interrupting startTunnel midway.
            withContext(WindowsConnection.coreThread + NonCancellable) {
                startTunnel(needProxy.element, port)
            }
        }
        ensureActive()
    }
    if (fail == null) {
        VpnStatusRepository.setCurrentServerKey(key)
        // A null geo config is recorded as a default GeoFilterConfig, stamped with the geodata's
        // last update time.
        VpnStatusRepository.setAppliedRouting((geo ?: GeoFilterConfig()).applied(WindowsGeoData.status().lastUpdatedAt))
        VpnStatusRepository.setState(VpnConnectionState.Connected)
        WindowsConnection.refreshExitIp()
        // For example, with seq = null and switchSeq = 4, the outcome carries 5 and switchSeq
        // becomes 5.
        if (switching) VpnStatusRepository.publishSwitchOutcome(
            SwitchOutcome(seq ?: ++WindowsConnection.switchSeq, key, key, true, origin))
        // монитор сервера: уведомляем существующий или запускаем новый
        WindowsConnection.monitor?.onTunnelUp(key)
            ?: WindowsServerMonitor(key).also { WindowsConnection.monitor = it }.start()
        // Starts a new traffic loop only if none is running, so repeated applies do not stack
        // loops.
        if (WindowsConnection.trafficJob?.isActive != true) {
            WindowsConnection.trafficJob = WindowsConnection.scope.launch { WindowsConnection.trafficLoop() }
        }
        return
    }
    // Rolls back only during a switch and only to a different server; a failed reconnect to the
    // same key takes the plain failure path.
    val rollback = previous?.takeIf { switching && ServerKey.from(it) != key }
    if (rollback != null) {
        logInfo("WindowsConnection", "switch to ${node.host} failed ($fail): back to ${rollback.host}")
        // The outcome names the previous server as the result, and it is published before the
        // reconnect to it starts.
        VpnStatusRepository.publishSwitchOutcome(
            SwitchOutcome(seq ?: ++WindowsConnection.switchSeq, key, ServerKey.from(rollback), false, origin))
        WindowsConnection.run(rollback, switching = false)
    } else {
        WindowsConnection.fail(fail)
        if (switching) VpnStatusRepository.publishSwitchOutcome(
            SwitchOutcome(seq ?: ++WindowsConnection.switchSeq, key, null, false, origin))
    }
}
