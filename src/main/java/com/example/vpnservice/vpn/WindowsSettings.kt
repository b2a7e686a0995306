package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Defaults below apply until init loads the values saved under PREFS.
 */
object WindowsSettings {
    const val PROXY_HOST = "127.0.0.1"

    /** Default local proxy port. */
    const val DEFAULT_PROXY_PORT = 1984

    /** Lowest accepted port; valid ports are 1024..65535. */
    const val MIN_PROXY_PORT = 1024

    private const val PREFS = "windows_settings"
    private const val KEY_MODE = "connection_mode"
    private const val KEY_TRAY = "close_to_tray"
    private const val KEY_PORT = "proxy_port"
    private const val KEY_AUTO_CONNECT = "auto_connect"
    private const val KEY_TUN_ENGINE = "tun_engine"

    private val _mode = MutableStateFlow(WindowsConnectionMode.Tunnel)
    val mode: StateFlow<WindowsConnectionMode> = _mode.asStateFlow()

    /**
     * Whether closing the window hides to the system tray instead of
     * exiting. Defaults on.
     */
    private val _closeToTray = MutableStateFlow(true)
    val closeToTray: StateFlow<Boolean> = _closeToTray.asStateFlow()

    private val _proxyPort = MutableStateFlow(DEFAULT_PROXY_PORT)
    val proxyPort: StateFlow<Int> = _proxyPort.asStateFlow()

    /** Whether the VPN is brought back up automatically when the app launches. */
    private val _autoConnect = MutableStateFlow(false)
    val autoConnect: StateFlow<Boolean> = _autoConnect.asStateFlow()

    /**
     * Tunnel-mode engine: `false` (default) uses xray, `true` uses sing-box.
     * Proxy mode ignores the flag.
     */
    private val _tunSingBox = MutableStateFlow(false)
    val tunSingBox: StateFlow<Boolean> = _tunSingBox.asStateFlow()

    fun init() {
        val prefs = prefs()
        // A missing or unrecognised saved mode name falls back to Tunnel.
        _mode.value =
            prefs.getStringOrNull(KEY_MODE)
                ?.let { saved -> WindowsConnectionMode.entries.firstOrNull { it.name == saved } }
                ?: WindowsConnectionMode.Tunnel
        _closeToTray.value = prefs.getBoolean(KEY_TRAY, true)
        val port = prefs.getInt(KEY_PORT, DEFAULT_PROXY_PORT)
        // A stored port outside 1024..65535 (e.g. 80 or 70000) is replaced by 1984 but not
        // overwritten in storage.
        _proxyPort.value = if (isValidPort(port)) port else DEFAULT_PROXY_PORT
        _autoConnect.value = prefs.getBoolean(KEY_AUTO_CONNECT, false)
        // Any value other than "singbox", including a missing key, selects xray.
        _tunSingBox.value = prefs.getStringOrNull(KEY_TUN_ENGINE) == "singbox"
    }

    fun isValidPort(port: Int): Boolean = port in MIN_PROXY_PORT..65535

    fun setProxyPort(port: Int) {
        // Invalid ports are dropped silently. Repeating the current port does not notify the
        // connection.
        if (port == _proxyPort.value || !isValidPort(port)) return
        _proxyPort.value = port
        prefs().putInt(KEY_PORT, port)
        // Let the connection pick up the new port.
        WindowsConnection.modeChanged()
    }

    /**
     * Changes and persists the mode, then notifies the connection.
     * No-op when unchanged.
     */
    fun setMode(mode: WindowsConnectionMode) {
        if (mode == _mode.value) return
        _mode.value = mode
        prefs().putString(KEY_MODE, mode.name)
        // The flow is updated before notifying, so the connection reads the new mode.
        WindowsConnection.modeChanged()
    }

    /**
     * Picks the tunnel-mode engine and persists it; the connection is only
     * notified while in tunnel mode. No-op when unchanged.
     */
    fun setTunSingBox(singBox: Boolean) {
        if (singBox == _tunSingBox.value) return
        _tunSingBox.value = singBox
        prefs().putString(KEY_TUN_ENGINE, if (singBox) "singbox" else "xray")
        // In proxy mode the engine change is stored but not applied until the next mode change.
        if (_mode.value == WindowsConnectionMode.Tunnel) WindowsConnection.modeChanged()
    }

    /**
     * Unlike the other setters, this one and setCloseToTray persist even when unchanged and notify
     * no connection.
     */
    fun setAutoConnect(enabled: Boolean) {
        _autoConnect.value = enabled
        prefs().putBoolean(KEY_AUTO_CONNECT, enabled)
    }

    fun setCloseToTray(enabled: Boolean) {
        _closeToTray.value = enabled
        prefs().putBoolean(KEY_TRAY, enabled)
    }

    private fun prefs() = AppSettings.named(PREFS)
}
