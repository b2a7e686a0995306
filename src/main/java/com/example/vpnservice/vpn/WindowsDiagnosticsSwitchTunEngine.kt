package com.example.vpnservice.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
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
            fixing = true,
            engineOutcome = "Выбран движок $engine.",
        )
    }
    if (wasConnected) {
        delay(1_000)
        // On timeout this yields null and the diagnostics run anyway.
        withTimeoutOrNull(20_000) { awaitConnectedOrError() }
    }
    WindowsDiagnostics._state.update { it.copy(fixing = false) }
    WindowsDiagnostics.run(fixFirewall = false)
}

/** How a switch of the TUN engine ended. */
enum class TunPath {
    /** Switched, and the tunnel came up on the other engine. */
    SwitchedAndConnected,
    /** Switched, but the tunnel did not come up within the wait. */
    Connected,
    /** The other engine failed because Windows refused the administrator rights. */
    UacRefused,
    /** The other engine failed for another reason. */
    Unavailable,
    /** Not in TUN mode, or no server to connect: nothing was reconnected. */
    Nothing,
}

/**
 * Toggles the TUN engine between sing-box and Xray; the setting reconnects the tunnel in TUN mode,
 * and a tunnel that was not up connects the selected server. Then waits 1 s plus up to 20 s for
 * Connected or Error and tells which it was.
 */
suspend fun WindowsConnection.switchEngineAndReconnect(): TunPath {
    if (WindowsSettings.mode.value != WindowsConnectionMode.Tunnel) return TunPath.Nothing
    val wasConnected = VpnStatusRepository.state.value == VpnConnectionState.Connected
    val reconnecting = withContext(Dispatchers.Main) {
        WindowsSettings.setTunSingBox(!WindowsSettings.tunSingBox.value)
        wasConnected || connectSelected()
    }
    if (!reconnecting) return TunPath.Nothing
    delay(1_000)
    return when (val state = withTimeoutOrNull(20_000) { awaitConnectedOrError() }) {
        VpnConnectionState.Connected -> TunPath.SwitchedAndConnected
        // WindowsTun's text for a refused UAC prompt: "для режима TUN нужны права администратора".
        is VpnConnectionState.Error ->
            if (state.message.contains("права администратора")) TunPath.UacRefused else TunPath.Unavailable
        else -> TunPath.Connected
    }
}
