package com.example.vpnservice.vpn

/** Проверка правил фаервола; при ошибке — null. */
private suspend fun firewallReport(): WindowsFirewall.Report? = runCatching { WindowsFirewall.check() }.getOrNull()
