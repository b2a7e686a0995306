package com.example.vpnservice.vpn

/**
 * Applies an auto-switch toggle: records it in the monitor snapshot and,
 * when it is enabled, notifies the coordinator.
 */
suspend fun WindowsServerMonitor.watchSettings(enabled: Boolean) {
    // The snapshot is updated before the coordinator is notified. Disabling only updates the
    // snapshot.
    update { settings -> settings.copy(autoEnabled = enabled) }
    if (enabled) {
        coordinator.onAutoSwitchEnabled()
    }
}
