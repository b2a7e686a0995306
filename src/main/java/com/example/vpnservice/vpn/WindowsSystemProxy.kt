package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.AppSettings
import com.example.vpnservice.ui.platform.logInfo
import com.russhwolf.settings.Settings
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Drives the Windows "system proxy" setting (HKCU …\Internet Settings):
 * [set] points Windows at the local listener, [clear] puts the original
 * value back.
 */
object WindowsSystemProxy {
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    private const val ENABLE = "ProxyEnable"
    private const val SERVER = "ProxyServer"
    private const val OVERRIDE = "ProxyOverride"

    // Loopback and LAN addresses bypass the proxy; `<local>` covers bare
    // intranet hostnames as well.
    private const val BYPASS = "localhost;127.*;10.*;172.16.*;172.17.*;172.18.*;172.19.*;" +
        "172.20.*;172.21.*;172.22.*;172.23.*;172.24.*;172.25.*;172.26.*;172.27.*;" +
        "172.28.*;172.29.*;172.30.*;172.31.*;192.168.*;<local>"
    private const val KEY_SAVED = "system_proxy_saved"
    private const val KEY_ENABLE = "system_proxy_enable"
    private const val KEY_SERVER = "system_proxy_server"
    private const val KEY_OVERRIDE = "system_proxy_override"

    /** The port passed to the last [set]. */
    private const val KEY_PORT = "system_proxy_port"

    private val prefs: Settings by lazy { AppSettings.named("windows_settings") }

    private const val INTERNET_OPTION_SETTINGS_CHANGED = 39
    private const val INTERNET_OPTION_REFRESH = 37

    /** True if the system proxy is enabled and points at our address. */
    fun isOurs(): Boolean = runCatching {
        readInt(ENABLE) == 1 && readString(SERVER) == ours()
    }.getOrDefault(false)

    /**
     * Point the system at [port] and snapshot the previous values once — only
     * while the system was not already pointing at us, so toggling back on can
     * never overwrite the real saved settings.
     *
     * Returns an error string on failure, null on success.
     */
    fun set(port: Int): String? {
        return runCatching {
            // Snapshot only when the proxy isn't already ours, so a repeated set never saves our
            // own address as the user's original.
            if (!isOurs()) save()
            val server = ours(port)
            // Stored before the registry writes so that isOurs() and clear() compare against this
            // port, not the configured one.
            prefs.putInt(KEY_PORT, port)
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY, SERVER, server)
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY, OVERRIDE, BYPASS)
            // Enabled last: if writing the server or bypass list throws, the proxy is never
            // switched on half-configured.
            Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, KEY, ENABLE, 1)
            notifyChanged()
            logInfo("WindowsSystemProxy", "set to $server")
        }.exceptionOrNull()?.let {
            "не удалось включить системный прокси: ${it.message}"
        }
    }

    /** Restore the snapshot taken by [set]. Never throws. */
    fun clear() {
        runCatching {
            // The return leaves clear() entirely, so the snapshot stays saved. Any registry read
            // error also lands here, because isOurs() reports false.
            if (!isOurs()) return // someone else (or nobody) owns the setting
            if (prefs.getBoolean(KEY_SAVED, false)) {
                restore(SERVER, prefs.getStringOrNull(KEY_SERVER))
                restore(OVERRIDE, prefs.getStringOrNull(KEY_OVERRIDE))
                Advapi32Util.registrySetIntValue(
                    WinReg.HKEY_CURRENT_USER, KEY, ENABLE,
                    prefs.getInt(KEY_ENABLE, 0),
                )
            } else {
                // With no snapshot, only switch the proxy off; the server and bypass values we
                // wrote stay in place.
                Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, KEY, ENABLE, 0)
            }
            // Consumed, so the next set takes a fresh snapshot.
            prefs.remove(KEY_SAVED)
            notifyChanged()
            logInfo("WindowsSystemProxy", "cleared")
        }.onFailure { logInfo("WindowsSystemProxy", "could not clear: ${it.message}") }
    }

    /** Re-notify the WinINET consumers that the system proxy changed. */
    fun refreshPrograms() {
        notifyChanged()
    }

    /**
     * Defaults to the port from the last set, or WindowsSettings.proxyPort if set has never run.
     */
    private fun ours(port: Int = prefs.getInt(KEY_PORT, WindowsSettings.proxyPort.value)): String =
        "127.0.0.1:$port"

    private fun save() {
        // A missing ProxyEnable is saved as 0, so clear() turns the proxy off.
        prefs.putInt(KEY_ENABLE, readInt(ENABLE) ?: 0)
        // Absent values are removed from prefs, so no stale snapshot survives and restore()
        // deletes the value instead.
        readString(SERVER)?.let { prefs.putString(KEY_SERVER, it) }
            ?: prefs.remove(KEY_SERVER)
        readString(OVERRIDE)?.let { prefs.putString(KEY_OVERRIDE, it) }
            ?: prefs.remove(KEY_OVERRIDE)
        prefs.putBoolean(KEY_SAVED, true)
    }

    private fun restore(name: String, value: String?) {
        if (value != null) {
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY, name, value)
        } else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, name)) {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, name)
        }
    }

    private fun readInt(name: String): Int? =
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, name)) {
            Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, KEY, name)
        } else null

    private fun readString(name: String): String? =
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, name)) {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY, name)
        } else null

    private fun notifyChanged() {
        // Failures are ignored: the registry already holds the new values, and set/clear still
        // succeed.
        runCatching {
            WinInet.INSTANCE.InternetSetOption(
                null, INTERNET_OPTION_SETTINGS_CHANGED, null, 0,
            )
            // REFRESH makes consumers re-read the changed settings.
            WinInet.INSTANCE.InternetSetOption(
                null, INTERNET_OPTION_REFRESH, null, 0,
            )
        }
    }

    /** Minimal WinINET binding. */
    private interface WinInet : StdCallLibrary {
        fun InternetSetOption(
            handle: Pointer?,
            option: Int,
            buffer: Pointer?,
            length: Int,
        ): Boolean

        companion object {
            /**
             * DEFAULT_OPTIONS maps the call to the Unicode (W) entry point.
             */
            val INSTANCE: WinInet = Native.load("wininet", WinInet::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}
