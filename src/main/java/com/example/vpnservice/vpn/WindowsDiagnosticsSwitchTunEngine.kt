package com.example.vpnservice.vpn

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/** Toggle the TUN engine between sing-box and Xray, then re-run the diagnostics. When the
 *  tunnel was connected, it is first given up to 20 s to settle on the new engine. */
suspend fun switchTunEngineBlock() {
    // Read before the toggle, so only a tunnel that was already up gets the settle wait.
    val wasConnected = VpnStatusRepository.state.value == VpnConnectionState.Connected
    val newUseSingBox = !WindowsSettings.tunSingBox.value
    WindowsSettings.setTunSingBox(newUseSingBox)
    val engine = if (newUseSingBox) "sing-box" else "Xray"
    WindowsDiagnostics._state.update {
        it.copy(
            busy = true,
            message = "Выбран движок $engine.",
        )
    }
    if (wasConnected) {
        delay(1_000)
        // On timeout this yields null and the diagnostics run anyway.
        withTimeoutOrNull(20_000) { switchTunEngineTimeoutBlock() }
    }
    WindowsDiagnostics.run(userInitiated = false)
}
