package com.example.vpnservice.domain.monitor

/** How the running tunnel looks to the monitor's probes. */
enum class TunnelHealth { Unknown, Healthy, Suspect, Slow, Down }
