package com.example.vpnservice.vpn

// ── Статистика ─────────────────────────────────────────────────────────────
internal suspend fun readProxyTraffic(): CoreTraffic? =
    if (WindowsConnection.handle != 0L) WindowsCore.readTraffic("proxy", "direct") else null
