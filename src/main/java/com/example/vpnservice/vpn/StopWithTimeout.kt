package com.example.vpnservice.vpn

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// останавливает ядро, ожидая не дольше 3 секунд; по таймауту возвращает null
private suspend fun stopWithTimeout(): Unit? = withTimeoutOrNull(3000L) {
    // NonCancellable keeps the timeout from interrupting stopAll partway through.
    withContext(WindowsConnection.coreThread + NonCancellable) { WindowsConnection.stopAll() }
}
