package com.example.vpnservice.vpn

/**
 * Not a data class, so two instances compare by reference only.
 */
class DpiTool(val tool: String, val kind: String, val name: String, val running: Boolean)
