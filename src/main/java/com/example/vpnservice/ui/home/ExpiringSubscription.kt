package com.example.vpnservice.ui.home

import com.example.vpnservice.presentation.AccountUiState
import com.example.vpnservice.ui.account.subscriptionDaysLeft
import kotlin.time.Clock

/** Days left at or below which the plan counts as "ending soon". */
private const val EXPIRING_DAYS = 3

/**
 * Whether the paid plan is close enough to its end date to count as ending soon. Only a live paid plan
 * can expire here — a trial, an inactive plan or an unknown end date never does.
 */
fun expiresSoon(account: AccountUiState): Boolean {
    // A trial, an inactive plan or no subscription is never "ending soon".
    val sub = account.subscription?.takeIf { it.active && !it.isTrial } ?: return false
    val daysLeft = subscriptionDaysLeft(sub, account.expiresAtMs, Clock.System.now().toEpochMilliseconds())
        ?: return false
    // With EXPIRING_DAYS = 3, 3 days left is true and 4 is false.
    return daysLeft <= EXPIRING_DAYS
}
