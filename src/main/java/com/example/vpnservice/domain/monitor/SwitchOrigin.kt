package com.example.vpnservice.domain.monitor

/** Who asked for a server switch: the user or the server monitor. */
enum class SwitchOrigin { User, Monitor }
