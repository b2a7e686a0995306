package com.example.vpnservice.ui.native_

import com.example.vpnservice.geodata.WindowsSmartRouting
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.example.vpnservice.servers.AutoSelect
import com.example.vpnservice.servers.SelectedServerStore
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.logInfo
import com.example.vpnservice.vpn.ConnectOutcome
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsSettings
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking

/**
 * Desktop entry point. The build's version, debug flag and update base come from the system
 * properties `app.version`, `app.versionCode`, `app.debug` and `app.updateBase`; a plain run takes
 * the defaults below. The process stays up until it is stopped; the shutdown hook stops the tunnel.
 */
fun main() {
    startWindowsApp(
        versionName = System.getProperty("app.version") ?: "1.0.0",
        versionCode = System.getProperty("app.versionCode")?.toIntOrNull() ?: 1,
        isDebug = System.getProperty("app.debug").toBoolean(),
        updateBaseUrl = System.getProperty("app.updateBase").orEmpty(),
    )
    Runtime.getRuntime().addShutdownHook(Thread { WindowsConnection.shutdown() })
    logInfo(
        "Main",
        "started ${AppInfo.versionName}: mode ${WindowsSettings.mode.value} on port ${WindowsSettings.proxyPort.value}, " +
            "smart routing ${WindowsSmartRouting.state.value}, updates from ${AppInfo.updateBaseUrl.ifBlank { "nowhere" }}",
    )
    if (WindowsSettings.autoConnect.value) {
        WindowsConnection.requestConnect()
        runBlocking { connectAtStart() }
    }
    CountDownLatch(1).await()
}

/**
 * The steps the app takes for a connect requested at start: a locked subscription stops here, then
 * the stored server, or the auto-selected one in auto mode, is connected.
 */
private suspend fun connectAtStart() {
    val viewModel = SubscriptionViewModel()
    viewModel.refresh()
    val store = SelectedServerStore()
    if (WindowsConnection.prepareConnect(viewModel, store.loadKey()) == ConnectOutcome.Locked) {
        logInfo("Main", "subscription is not active: not connecting")
        return
    }
    val index = if (store.loadAuto()) {
        (AutoSelect.pick(viewModel, WindowsConnection.proxyTester) as? AutoSelect.Result.Picked)?.index
    } else {
        store.loadKey()?.let(viewModel::resolveServerIndex)
    }
    WindowsConnection.connectActions(viewModel) { index }
    WindowsConnection.consumeConnectRequest()
    if (!WindowsConnection.connectSelected()) logInfo("Main", "no server to connect to")
}
