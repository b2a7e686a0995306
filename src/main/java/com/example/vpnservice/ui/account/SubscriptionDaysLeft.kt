package com.example.vpnservice.ui.account

import com.example.vpnservice.presentation.SubscriptionInfo
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime

/**
 * Calendar days from [nowMs] to the plan's end date in the system time zone: 0 on the last day,
 * negative once it has passed. The end comes from [expiresAtMs], else from the plan itself; null
 * when neither knows it.
 */
fun subscriptionDaysLeft(subscription: SubscriptionInfo, expiresAtMs: Long?, nowMs: Long): Int? {
    val end = expiresAtMs ?: subscription.expiresAtMs ?: return null
    val zone = TimeZone.currentSystemDefault()
    fun date(ms: Long) = Instant.fromEpochMilliseconds(ms).toLocalDateTime(zone).date
    return date(nowMs).daysUntil(date(end))
}
