/*
 * Runs diagnostics, passing fixFirewall straight through to WindowsDiagnostics.run.
 */
package com.example.vpnservice.vpn

internal suspend fun start(fixFirewall: Boolean) = WindowsDiagnostics.run(fixFirewall = fixFirewall)
