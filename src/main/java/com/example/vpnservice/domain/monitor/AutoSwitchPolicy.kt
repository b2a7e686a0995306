package com.example.vpnservice.domain.monitor

/** Judges the tunnel from a probe result and the failures before it. */
class AutoSwitchPolicy(private val config: AutoSwitchCoordinator.Config) {

    sealed interface Verdict {
        /** The probe answered. */
        data object Healthy : Verdict
        /** Failed, but not yet often enough to act. */
        data class Failing(val failures: Int) : Verdict
        /** Down: look for another server now. */
        data object FindReplacement : Verdict
        /** Down, but the last search found nothing a short while ago. */
        data object CoolingDown : Verdict
        /** Down, and nothing more is tried: switching is off or searches kept finding nothing. */
        data object GiveUp : Verdict
    }

    /**
     * [mayAct] is false when switching is not allowed; [lastSearchEndedAtMs] is when the last
     * fruitless search ended, on the same clock as [nowMs].
     */
    fun judge(
        latencyMs: Long?,
        failures: Int,
        mayAct: Boolean,
        fruitlessSearches: Int,
        lastSearchEndedAtMs: Long?,
        nowMs: Long,
    ): Verdict = when {
        latencyMs != null -> Verdict.Healthy
        failures < config.failuresBeforeSearch -> Verdict.Failing(failures)
        !mayAct || fruitlessSearches >= config.maxSearches -> Verdict.GiveUp
        lastSearchEndedAtMs != null && nowMs - lastSearchEndedAtMs < config.searchCooldownMs -> Verdict.CoolingDown
        else -> Verdict.FindReplacement
    }

    /** Delay before the next probe after [verdict]; [intervalMs] is the healthy interval. */
    fun nextProbeInMs(verdict: Verdict, intervalMs: Long): Long = when (verdict) {
        Verdict.Healthy -> intervalMs
        is Verdict.Failing -> config.probeRetryMs
        else -> config.downProbeIntervalMs
    }
}
