/*
 * Starts the desktop app once and wires its global state in a fixed order. startWindowsApp first
 * sets the file-backed settings factory and the build info, then initializes the settings stores
 * and makes WindowsConnection the VPN platform. After that it starts the background Windows jobs:
 * smart routing, device hello, the updater, connection repair and the firewall check. AppInfo gets
 * a lazy install-times provider. That provider reads and caches first-launch and last-update
 * timestamps from the "install" store, so it only works after AppSettings.init.
 */
package com.example.vpnservice.ui.native_

import com.example.vpnservice.device.WindowsDevice
import com.example.vpnservice.geodata.GeoFilterStore
import com.example.vpnservice.geodata.WindowsSmartRouting
import com.example.vpnservice.servers.SelectedServerStore
import com.example.vpnservice.ui.home.HomeTipsStore
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.AppSettings
import com.example.vpnservice.ui.platform.InstallTimes
import com.example.vpnservice.ui.platform.desktopSettingsFactory
import com.example.vpnservice.ui.settings.DebugSettings
import com.example.vpnservice.ui.settings.ServerListSettings
import com.example.vpnservice.ui.theme.ThemeSettings
import com.example.vpnservice.update.Changelog
import com.example.vpnservice.update.WhatsNew
import com.example.vpnservice.update.WindowsUpdater
import com.example.vpnservice.vpn.VpnPlatform
import com.example.vpnservice.vpn.WindowsAppRouting
import com.example.vpnservice.vpn.WindowsConnection
import com.example.vpnservice.vpn.WindowsFirewall
import com.example.vpnservice.vpn.WindowsQualityReports
import com.example.vpnservice.vpn.WindowsSettings
import java.util.concurrent.atomic.AtomicBoolean

private val started = AtomicBoolean(false)

/**
 * Поднимает UI-настройки и платформенный VPN для desktop.
 * Идемпотентно: повторные вызовы ждут завершения первого и ничего не делают.
 */
fun startWindowsApp(versionName: String, versionCode: Int, isDebug: Boolean, updateBaseUrl: String) {
    // A second caller blocks on this monitor until the first call finishes. getAndSet then returns
    // true, so that caller returns without doing anything.
    synchronized(started) {
        if (started.getAndSet(true)) return
        // Must run first, because the install-times lambda and AppSettings.named need the factory
        // that is set here.
        AppSettings.init(desktopSettingsFactory())
        AppInfo.init(versionName, versionCode, isDebug, APP_SCHEME, { windowsInstallTimes(versionName) }, updateBaseUrl)
        Changelog.platform = "windows"

        ThemeSettings.init()
        WindowsSettings.init()
        WindowsAppRouting.init()
        WindowsQualityReports.init()
        // The VPN platform is switched to the Windows connection before the server stores and the
        // background jobs below start.
        VpnPlatform.current = WindowsConnection

        ServerListSettings.init()
        SelectedServerStore.init()

        HomeTipsStore.init()
        WhatsNew.init()
        DebugSettings.init()
        GeoFilterStore().keepFullTunnelOnUpgrade()
        WindowsSmartRouting.start()
        WindowsDevice.helloIfDue()
        WindowsUpdater.start()
        WindowsConnection.repairOnStart()
        WindowsFirewall.checkOnStart()
    }
}

/** Desktop сам хранит время первого запуска; смена имени версии считается обновлением. */
@Volatile
private var cachedInstallTimes: InstallTimes? = null

/**
 * Once a value is cached, later calls return it without taking the lock. The result is fixed for
 * the whole process, even if a different versionName is passed later.
 */
private fun windowsInstallTimes(versionName: String): InstallTimes = cachedInstallTimes ?: synchronized(INSTALL_PREFS) {
    val s = AppSettings.named(INSTALL_PREFS)
    val now = System.currentTimeMillis()
    // The first-launch time is written only when it is missing, so later runs keep the saved
    // value.
    val first = s.getLongOrNull(KEY_FIRST_LAUNCH) ?: now.also { s.putLong(KEY_FIRST_LAUNCH, it) }
    // An unseen or missing version name counts as an update. For example, if first=1000 was saved
    // and now=900 after the clock moved back, the last update becomes max(900, 1001)=1001.
    if (s.getStringOrNull(KEY_VERSION) != versionName) {
        // Новое имя версии = обновление. Кроме самого первого запуска,
        // время обновления не раньше первого запуска + 1 мс.
        s.putLong(KEY_LAST_UPDATE, if (first == now) now else maxOf(now, first + 1))
        s.putString(KEY_VERSION, versionName)
    }
    // The default of first applies only if the last-update key was never written.
    InstallTimes(first, s.getLong(KEY_LAST_UPDATE, first)).also { cachedInstallTimes = it }
}

private const val INSTALL_PREFS = "install"
private const val KEY_FIRST_LAUNCH = "first_launch_ms"
private const val KEY_LAST_UPDATE = "last_update_ms"
private const val KEY_VERSION = "version"
private const val APP_SCHEME = "speedfix"
