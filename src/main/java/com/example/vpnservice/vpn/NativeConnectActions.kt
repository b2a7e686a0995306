package com.example.vpnservice.vpn

import com.example.vpnservice.presentation.SubscriptionViewModel

/**
 * Builds the [VpnConnectActions] for a view model and the selected server index.
 */
fun interface NativeConnectActions {
    /**
     * The index is passed as a function, so it is read later rather than fixed when the actions
     * are built.
     */
    fun connectActions(viewModel: SubscriptionViewModel, selectedIndex: () -> Int?): VpnConnectActions
}
