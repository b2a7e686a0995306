/*
 * Wraps the system proxy clear as the action that repairOnStart runs on the core thread.
 */
package com.example.vpnservice.vpn

internal fun clearSystemProxyAction() = WindowsSystemProxy.clear()
