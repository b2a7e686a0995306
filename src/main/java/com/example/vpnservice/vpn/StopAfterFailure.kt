package com.example.vpnservice.vpn

/** Teardown after a failed start. */
internal fun stopAfterFailure() = WindowsConnection.stopAll()
