package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.elapsedRealtimeMs

/**
 * Timestamp source passed to the coordinator as a `() -> Long` reference.
 */
internal val elapsedRealtimeRef: () -> Long = ::elapsedRealtimeMs
