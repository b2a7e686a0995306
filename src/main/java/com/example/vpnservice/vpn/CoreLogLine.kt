package com.example.vpnservice.vpn

/**
 * One log event, as the core returns it, with its timestamp in [timeMs].
 */
class CoreLogLine(val timeMs: Long, val kind: String, val text: String)
