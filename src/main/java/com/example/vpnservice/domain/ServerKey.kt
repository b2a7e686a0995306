package com.example.vpnservice.domain

/**
 * A server's identity for stores and lookups: "<protocol>://<host>:<port>#<name>". It does not
 * change when a refreshed subscription lists the same server again, and it holds no control
 * characters, so no `\u001F` separator.
 */
object ServerKey {
    fun from(node: ProxyNode): String =
        "${node.protocol}://${node.host}:${node.port}#${node.name}".filterNot { it.isISOControl() }
}
