/*
 * Collects auto-switch outcomes from a flow and passes each to the monitor's coordinator inside
 * the monitor's survive call, labelled "outcome".
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.domain.monitor.SwitchOutcome
import kotlinx.coroutines.flow.FlowCollector

/** Forwards auto-switch outcomes to the coordinator. */
internal class OutcomeCollector(
    private val monitor: WindowsServerMonitor,
) : FlowCollector<SwitchOutcome> {
    override suspend fun emit(value: SwitchOutcome) {
        monitor.survive("outcome") { monitor.coordinator.onOutcome(value) }
    }
}
