package com.example.vpnservice.vpn

/**
 * What a start call learned: the handle the tunnel now belongs to, and, when
 * there is no handle, the string that says why.
 */
class CoreStart(val handle: Long, val error: String?)
