/*
 * Checks that subscriptionDaysLeft counts calendar days in the system zone between now and the
 * given end, rather than 24-hour spans. The plan info passed here has no end of its own.
 */
package com.example.vpnservice.ui.account

import com.example.vpnservice.presentation.SubscriptionInfo
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

class SubscriptionDaysLeftTest {
    private val zone = TimeZone.currentSystemDefault()
    private fun at(day: Int, hour: Int) = LocalDateTime(2025, 6, day, hour, 0).toInstant(zone).toEpochMilliseconds()
    private val unknown = SubscriptionInfo("active", null)

    @Test
    fun `days left count calendar days to the end date`() {
        // Two hours apart across midnight counts as one day, the same day counts as zero, and an
        // end two days past gives -2.
        assertEquals(1, subscriptionDaysLeft(unknown, at(11, 1), at(10, 23)))
        assertEquals(0, subscriptionDaysLeft(unknown, at(10, 23), at(10, 1)))
        assertEquals(-2, subscriptionDaysLeft(unknown, at(8, 12), at(10, 12)))
    }
}
