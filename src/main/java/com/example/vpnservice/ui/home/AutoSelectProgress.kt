package com.example.vpnservice.ui.home

/**
 * Progress of the auto-endpoint search. Reachability fills the first quarter
 * of the bar, latency the remaining three quarters; `done/total` are the
 * per-stage counters.
 */
data class AutoSelectProgress(
    val stage: AutoSelectStage,
    val done: Int = 0,
    val total: Int = 0,
) {
    /** 0f..1f across the whole search (reachability = first quarter, latency = the rest). */
    val fraction: Float
        get() = when {
            // Guards the division: with no total yet the bar stays at 0f instead of NaN or
            // infinity.
            total <= 0 -> 0f
            stage == AutoSelectStage.Reachability -> REACHABILITY_SHARE * (done.toFloat() / total)
            // For example, done 2 of 4 gives 0.25 + 0.375 = 0.625.
            stage == AutoSelectStage.Latency -> REACHABILITY_SHARE + (1f - REACHABILITY_SHARE) * (done.toFloat() / total)
            else -> 0f
        }
}
