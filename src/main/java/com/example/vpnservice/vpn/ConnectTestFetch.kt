package com.example.vpnservice.vpn

// Fetches the first four bytes of the Windows connectivity test page.
private fun fetchConnectTest(): String? = WindowsCore.fetch("http://www.msftconnecttest.com/connecttest.txt", 4)
