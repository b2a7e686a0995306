package com.example.vpnservice.vpn

/**
 * One live interface as the core reads it.
 */
class CoreNetwork(val iface: String, val kind: String, val traits: List<String>)
