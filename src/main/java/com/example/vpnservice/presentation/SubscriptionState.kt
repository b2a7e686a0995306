package com.example.vpnservice.presentation

/** What the subscription list is doing. */
sealed interface SubscriptionStatus {
    /** Nothing loaded yet. */
    data object Idle : SubscriptionStatus

    /** The list was (re)loaded; a test that was running is cancelled. */
    data object Loaded : SubscriptionStatus

    data object Testing : SubscriptionStatus

    data object TestingComplete : SubscriptionStatus

    /** Loading or testing failed; [message] says why. */
    data class Error(val message: String) : SubscriptionStatus
}

/** Pending is also the state of a server the test skipped (its error is "skipped"). */
enum class ServerTestStatus { Pending, Testing, Success, Failed }

/** One server's test: TCP ping of its port, then the latency of a request through it. */
data class ServerTestInfo(
    val status: ServerTestStatus = ServerTestStatus.Pending,
    val tcpPingMs: Long? = null,
    val proxyLatencyMs: Long? = null,
    val error: String? = null,
)

/**
 * The plan as the subscription link reports it: [status] is "active", "trial" or "unpaid";
 * [expiresAtMs] is null when the end date is unknown.
 */
data class SubscriptionInfo(val status: String, val expiresAtMs: Long?) {
    val isTrial: Boolean get() = status == "trial"

    /** Paid (or a trial) and not past its end date; read at the moment of asking. */
    val active: Boolean
        get() = (status == "active" || isTrial) && (expiresAtMs == null || expiresAtMs > System.currentTimeMillis())
}

/** The account as the UI shows it; no subscription means none is known yet. */
data class AccountUiState(val subscription: SubscriptionInfo? = null, val expiresAtMs: Long? = null)

/**
 * The server list and its test. [servers] (names), [serverKeys] and [serverTests] share indices
 * with the view model's nodes. [testProgress] is the auto-select progress text
 * ("TCP ping d/n", "VPN test d/n") that `connectPhase` parses.
 */
data class SubscriptionState(
    val status: SubscriptionStatus = SubscriptionStatus.Idle,
    val servers: List<String> = emptyList(),
    val serverKeys: List<String> = emptyList(),
    val serverTests: List<ServerTestInfo> = emptyList(),
    val quickPassDone: Boolean = false,
    val testProgress: String? = null,
    val account: AccountUiState = AccountUiState(),
) {
    /** No active paid plan (unpaid, expired or unknown): a real connection is refused. */
    val locked: Boolean get() = account.subscription?.active != true

    fun isTestingServers(): Boolean = status == SubscriptionStatus.Testing
}
