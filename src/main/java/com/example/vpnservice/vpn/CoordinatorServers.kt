package com.example.vpnservice.vpn

import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.domain.getMarkers
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator
import com.example.vpnservice.servers.AutoSelect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [AutoSwitchCoordinator.Servers] adapter backed by [WindowsServerMonitor]'s
 * node list, [WindowsProxyTester] and [WindowsCore].
 */
class CoordinatorServers(private val monitor: WindowsServerMonitor) : AutoSwitchCoordinator.Servers {

    /**
     * Also refreshes nodesByKey, which measure and isLastResort read; a null node list returns
     * null and leaves both fields untouched.
     */
    override suspend fun keys() = monitor.loadNodes()?.let { active ->
        monitor.nodesByKey = active.associateBy { ServerKey.from(it) }
        // The running server is always allowed; on a mobile network the
        // whitelist servers are allowed as well.
        val runningKey = VpnStatusRepository.currentServerKey.value
        val onMobile = withContext(Dispatchers.IO) { WindowsCore.network()?.kind == "mobile" }
        // Kept so isLastResort judges keys by the network seen here.
        monitor.onMobileNetwork = onMobile
        val exempt: (ProxyNode) -> Boolean = {
            ServerKey.from(it) == runningKey || onMobile && AutoSelect.isWhitelistServer(it.name)
        }
        // Servers marked as possibly blocked go last.
        AutoSelect.allowed(active, exempt)
            .sortedBy { n -> n.getMarkers().maybeBlocked }
            .map(ServerKey::from)
    }

    override suspend fun measure(key: String): Long? {
        // Keys missing from the last keys() load yield null, not a measurement.
        val node = monitor.nodesByKey[key] ?: return null
        return WindowsProxyTester.measureProxyLatency(node, WindowsServerMonitor.CANDIDATE_TIMEOUT_MS)
    }

    override fun isLastResort(key: String): Boolean =
        monitor.onMobileNetwork &&
            (monitor.nodesByKey[key]?.let { AutoSelect.isWhitelistServer(it.name) } == true)

    override suspend fun internetReachable(): Boolean = withContext(Dispatchers.IO) {
        // No network at all means nothing is reachable; otherwise any check URL that opens is enough.
        if (WindowsCore.network() == null) return@withContext false
        // any stops at the first URL that opens; each attempt may wait up to 5 seconds.
        WindowsServerMonitor.INTERNET_CHECK_URLS.any { WindowsCore.opens(it, timeoutMs = WindowsServerMonitor.INTERNET_CHECK_TIMEOUT_MS) }
    }
}
