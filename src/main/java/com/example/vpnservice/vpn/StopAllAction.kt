package com.example.vpnservice.vpn

/** Full teardown, run on the core thread by [disconnect]. */
internal fun stopAllAction() = WindowsConnection.stopAll()
