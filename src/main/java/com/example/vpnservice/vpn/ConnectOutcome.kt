package com.example.vpnservice.vpn

import com.example.vpnservice.network.Verdict

/**
 * Sealed, so a when over an outcome can cover every case without an else. Only Recovered and
 * NothingWorks carry data; the rest are single objects.
 */
sealed interface ConnectOutcome {
    /** A brand-new subscription: the imported list is shown. */
    data object Fresh : ConnectOutcome

    /** The cached list is shown. */
    data object ShownList : ConnectOutcome

    /** Real connection is impossible. */
    data object Locked : ConnectOutcome

    /** The cached server works. */
    data object CachedWorks : ConnectOutcome

    /** Recovering — connect the resolved entry. */
    data class Recovered(val server: String, val listRefreshed: Boolean) : ConnectOutcome

    /** No server works; [verdict] says why. */
    data class NothingWorks(val verdict: Verdict) : ConnectOutcome

    /** Nothing is connected. */
    data object Disconnected : ConnectOutcome
}
