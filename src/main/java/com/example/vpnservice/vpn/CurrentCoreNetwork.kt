package com.example.vpnservice.vpn

// Asks the core for the network currently in use.
fun currentCoreNetwork(): CoreNetwork? = WindowsCore.network()
