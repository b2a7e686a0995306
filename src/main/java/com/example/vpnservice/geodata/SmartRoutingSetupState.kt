package com.example.vpnservice.geodata

/**
 * Состояние фоновой настройки умной маршрутизации.
 */
sealed interface SmartRoutingSetupState {
    /** Настройка не выполняется. */
    data object Idle : SmartRoutingSetupState

    /** Ожидание. */
    data object Waiting : SmartRoutingSetupState

    /** Идёт загрузка; [fraction] — доля выполненного. */
    data class Downloading(val fraction: Float) : SmartRoutingSetupState
}
