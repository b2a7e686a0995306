package com.example.vpnservice.network

/** Результат открытия одного пробного хоста: задержка в мс при успехе, null — нет ответа. */
data class SiteProbe(val host: String, val latencyMs: Long?)
