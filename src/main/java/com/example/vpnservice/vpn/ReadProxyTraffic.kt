package com.example.vpnservice.vpn

// ── Статистика ─────────────────────────────────────────────────────────────
internal suspend fun readProxyTraffic(): CoreTraffic? =
    if (WindowsConnection.handle != 0L) WindowsCore.readTraffic(WindowsConnection.PROXY_TAG, WindowsConnection.DIRECT_TAG) else null
