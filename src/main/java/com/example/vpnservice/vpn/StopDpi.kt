package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo
import kotlinx.coroutines.flow.update

/**
 * Завершает DPI-инструменты: сначала через сервис TUN, без запроса прав; если сервис недоступен —
 * запуском ядра с правами администратора. Затем заново проводит диагностику.
 */
private suspend fun stopDpi() {
    // Clear the previous note first so a stale result isn't shown during the attempt.
    WindowsDiagnostics._state.update { it.copy(stoppingDpi = true, dpiOutcome = null) }
    // null — сервис недоступен; тогда просим права администратора.
    val viaService = WindowsTun.stopDpi()
    // The service maps true to Fixed and false to Failed. Only null reaches the elevated run, so
    // Declined can come only from it.
    val result = viaService?.let {
        if (it) WindowsFirewall.FixResult.Fixed else WindowsFirewall.FixResult.Failed
    } ?: runCoreElevated("-stop-dpi")
    logInfo("WindowsDiagnostics", "stop DPI tools: $result")
    WindowsDiagnostics._state.update {
        it.copy(
            stoppingDpi = false,
            dpiOutcome = when (result) {
                WindowsFirewall.FixResult.Fixed -> "Завершены."
                WindowsFirewall.FixResult.Declined ->
                    "Windows не дала прав администратора: ничего не завершено."
                WindowsFirewall.FixResult.Failed ->
                    "Завершить не удалось — закройте их окно или остановите службу вручную."
            },
        )
    }
    // Rerun the checks so the state shows the outcome of the stop attempt.
    WindowsDiagnostics.run(fixFirewall = false)
}
