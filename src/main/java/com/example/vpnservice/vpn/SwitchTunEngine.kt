package com.example.vpnservice.vpn

import kotlinx.coroutines.flow.first

/** Ждёт, пока соединение установится или завершится ошибкой, и возвращает это состояние. */
internal suspend fun awaitConnectedOrError(): VpnConnectionState {
    // Skips every other state and has no timeout of its own.
    return VpnStatusRepository.state.first { it == VpnConnectionState.Connected || it is VpnConnectionState.Error }
}
