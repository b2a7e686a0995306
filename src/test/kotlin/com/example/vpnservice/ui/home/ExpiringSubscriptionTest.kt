/*
 * Checks expiresSoon. Only an "active" plan whose end is in the future and no more than three days
 * away counts. When the account has its own end date, that date replaces the plan's.
 */
package com.example.vpnservice.ui.home

import com.example.vpnservice.presentation.AccountUiState
import com.example.vpnservice.presentation.SubscriptionInfo
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ExpiringSubscriptionTest {
    @Test
    fun `a live paid plan ends soon within three calendar days`() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        fun soon(status: String, planEnd: Long?, accountEnd: Long? = null) =
            expiresSoon(AccountUiState(SubscriptionInfo(status, planEnd), accountEnd))
        assertTrue(soon("active", now + 3 * day))
        assertFalse(soon("active", now + 4 * day))
        // The account's end date wins over the plan's.
        assertTrue(soon("active", now + 30 * day, accountEnd = now + day))
        assertFalse(soon("trial", now + day))
        assertFalse(soon("unpaid", now + day))
        // A past end, a missing end and an empty state all give false.
        assertFalse(soon("active", now - day))
        assertFalse(soon("active", null))
        assertFalse(expiresSoon(AccountUiState()))
    }
}
