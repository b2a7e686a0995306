package com.example.vpnservice.vpn

/**
 * How the connection reaches the apps; stored in [WindowsSettings] by name.
 */
enum class WindowsConnectionMode {
    /** Only the core's local proxy on the port; nothing in the system changes. */
    Proxy,

    /** The local proxy set as the user's system proxy. */
    SystemProxy,

    /** All traffic through the TUN helper. */
    Tunnel,
}
