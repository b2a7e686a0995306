package com.example.vpnservice.vpn

/**
 * The retained core log: the lines and a cursor for the next call.
 */
class CoreLogPage(val next: Long, val lines: List<CoreLogLine>)
