package com.example.vpnservice.vpn

import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.geodata.GeoFilterConfig
import com.example.vpnservice.geodata.WindowsGeoData
import com.example.vpnservice.ui.platform.logInfo
import kotlin.jvm.internal.Ref

/**
 * Запускает ядро и отмечает в [setSystemProxy] и [startTunnel], нужно ли затем
 * выставить системный прокси или поднять туннель.
 *
 * Возвращает текст ошибки или null при успехе.
 */
internal fun WindowsConnection.startCoreOrError(
    system: Boolean,
    portMoved: Boolean,
    tunnel: Boolean,
    routing: GeoFilterConfig?,
    node: ProxyNode,
    mode: WindowsConnectionMode,
    setSystemProxy: Ref.BooleanRef,
    startTunnel: Ref.BooleanRef,
): String? {
    // Снимаем системный прокси при выходе из режима или смене порта.
    if (systemProxySet && (!system || portMoved)) {
        WindowsSystemProxy.clear()
        // Resetting this lets the result below request the proxy again for the new port.
        systemProxySet = false
    }
    // Если TUN больше не нужен, а он ещё поднят - останавливаем туннель.
    if (tunnelUp && !tunnel) {
        WindowsTun.stop()
        tunnelUp = false
        VpnStatusRepository.setAppliedApps(null)
    }
    // Физический интерфейс определяем перед поднятием TUN
    if (tunnel && !tunnelUp) {
        // Refreshed only while the tunnel is down; a running tunnel keeps the interface found
        // before it started.
        physicalInterface = WindowsCore.defaultInterface()
    }
    // Null whenever tunnel is false, which selects the proxy-mode config below.
    val bindInterface = physicalInterface.takeIf { tunnel }
    // Если TUN нужен а интерфейс подключения не определён, не запускаем ядро
    if (tunnel && bindInterface == null) {
        return NO_INTERFACE
    }
    // Путь к директории с файлами, нужными для решения геолокации
    if (routing != null) WindowsCore.setAssetLocation(WindowsGeoData.directory.absolutePath)
    val config = if (bindInterface != null) {
        tunnelModeConfig(node, routing, bindInterface)
    } else {
        proxyModeConfig(node, routing)
    }
    // The previous core goes first, so the new one can bind the same port.
    if (handle != 0L) { WindowsCore.stop(handle); handle = 0 }
    val result = WindowsCore.start(config, false)
    // Stored even when the start reports an error.
    handle = result.handle
    logInfo("WindowsConnection", "core on ${node.host} ($mode): ${result.error ?: "handle ${result.handle}"}")
    // The first matching branch wins: with both system and tunnel requested, only setSystemProxy
    // is flagged on this call.
    return when {
        result.error != null -> result.error
        // Подключение поднято, но системный прокси ещё не выставлен.
        system && !systemProxySet -> {
            setSystemProxy.element = true
            null
        }
        // Просим поднять TUN только если нужен и ещё не поднят или порт сменился.
        tunnel && (!tunnelUp || portMoved) -> {
            startTunnel.element = true
            null
        }
        else -> null
    }
}
