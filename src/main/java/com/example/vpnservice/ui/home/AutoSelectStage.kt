package com.example.vpnservice.ui.home

/**
 * Preparing has no counters, so fraction always reports 0f for it.
 */
enum class AutoSelectStage {
    /** Search requested, no stage reported yet. */
    Preparing,
    /** Reachability check. */
    Reachability,
    /** Latency measurement. */
    Latency,
}
