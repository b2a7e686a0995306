package com.example.vpnservice.vpn

/**
 * Not a data class, so two instances compare by reference only.
 */
class DpiTool(val tool: String, val kind: String, val name: String, val running: Boolean)

/** A DPI tool the core found after a stop request, and whether it was stopped and kept from starting again. */
class DpiStop(val tool: String, val kind: String, val name: String, val stopped: Boolean, val disabled: Boolean)
