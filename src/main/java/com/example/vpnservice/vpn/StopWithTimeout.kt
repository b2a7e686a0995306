package com.example.vpnservice.vpn

import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

// останавливает ядро, ожидая не дольше 3 секунд; по таймауту возвращает null
internal suspend fun stopWithTimeout(): Unit? = withTimeoutOrNull(3000L) {
    // The stop runs as its own job, so the timeout ends only the wait and never interrupts stopAll
    // partway through.
    WindowsConnection.scope.async(WindowsConnection.coreThread) { WindowsConnection.stopAll() }.await()
}
