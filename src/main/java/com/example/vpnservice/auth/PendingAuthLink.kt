package com.example.vpnservice.auth

import com.example.vpnservice.ui.platform.elapsedRealtimeMs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The sign-in link waiting for the user to confirm a switch away from the
 * current account. Process-wide, so whichever screen is on top can observe it.
 */
object PendingAuthLink {
    /**
     * A pending link plus the user's switch-away confirmation. [offerIdentity] is
     * a fresh identity for each offer, so an equal link from an earlier offer does
     * not compare equal to a later one.
     */
    data class Pending(
        val link: AuthDeepLink,
        val switchConfirmed: Boolean = false,
        val offeredAtMs: Long = elapsedRealtimeMs(),
        private val offerIdentity: Any = Any(),
    )

    private val _pending = MutableStateFlow<Pending?>(null)

    /** The link awaiting the user's switch-away choice, or null. */
    val pending: StateFlow<Pending?> = _pending.asStateFlow()

    /** Park [link] for the user to confirm before it replaces their session. */
    fun offer(link: AuthDeepLink) {
        /**
         * This replaces any existing slot, confirmed or not. Later conditional calls holding the
         * old slot then fail.
         */
        _pending.value = Pending(link)
    }

    /** Mark the user's switch-away confirmation on the current slot, if any. */
    fun confirmSwitch() {
        // This marks whatever slot is current, which may be an offer made after the caller last
        // looked.
        _pending.update { it?.copy(switchConfirmed = true) }
    }

    /**
     * Mark confirmation only if [stale] is still the active, un-confirmed slot.
     * Returns whether the mark was applied.
     */
    fun confirmSwitchIfCurrent(stale: Pending): Boolean {
        // A confirmed copy is refused up front. Otherwise it would compare equal to the live
        // confirmed slot and report a fresh confirmation.
        if (stale.switchConfirmed) return false
        // This relies on equals. Because offerIdentity differs per offer, a slot from an earlier
        // offer of an equal link never matches the current one, and the mark is refused.
        return _pending.compareAndSet(stale, stale.copy(switchConfirmed = true))
    }

    /** Atomically remove [stale] only if it is still the active pending slot. */
    fun takeIfCurrent(stale: Pending): Boolean = _pending.compareAndSet(stale, null)

    /** Clear the pending link. */
    fun consume() {
        // This clears unconditionally, even a newer offer. Use drop to discard only a known slot.
        _pending.value = null
    }

    /** Discard [stale] without affecting a different or replacement offer. */
    fun drop(stale: Pending) {
        takeIfCurrent(stale)
    }
}
