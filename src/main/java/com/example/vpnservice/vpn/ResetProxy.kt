package com.example.vpnservice.vpn

import kotlinx.coroutines.flow.update

private suspend fun resetProxy() {
    // Сбрасываем пользовательский прокси, а общесистемный (WinHTTP) — только если он был задан.
    // Ошибки сброса показываем пользователю.
    val wasInSystem = WindowsProxySettings.read().winHttpServer != null
    // Only non-null results count as errors, so an empty list means success.
    val errors = listOfNotNull(
        WindowsProxySettings.resetUser(),
        if (wasInSystem) WindowsProxySettings.resetWinHttp() else null,
    )
    WindowsDiagnostics._state.update {
        it.copy(
            proxyOutcome = if (errors.isEmpty()) "Прокси отключён."
            else errors.joinToString("; ").replaceFirstChar { c -> c.uppercase() } + ".",
        )
    }
    WindowsDiagnostics.run(fixFirewall = false)
}
