package com.example.vpnservice.vpn

/**
 * Bytes that went through the proxy versus bytes that went direct.
 */
class CoreTraffic(val proxyUplink: Long, val proxyDownlink: Long, val directUplink: Long, val directDownlink: Long)
