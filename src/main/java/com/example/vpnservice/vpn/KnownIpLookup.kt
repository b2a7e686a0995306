package com.example.vpnservice.vpn

// Looks up the public IPv4 and IPv6 addresses seen on the given network.
internal fun knownIp(network: WindowsQualityReports.CurrentNetwork, now: Long): WindowsQualityReports.KnownIp =
    WindowsQualityReports.KnownIp(
        network.key,
        WindowsQualityReports.firstIp(WindowsQualityReports.IP4_URLS, 4),
        WindowsQualityReports.firstIp(WindowsQualityReports.IP6_URLS, 6),
        now,
    )
