package com.example.vpnservice.vpn

import com.example.vpnservice.routing.AppRoutingConfig
import com.example.vpnservice.routing.AppRoutingMode
import com.example.vpnservice.ui.platform.AppSettings
import com.russhwolf.settings.Settings
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-app routing config for the Windows build, persisted in settings.
 *
 * On-disk format:
 *  - `mode`: the [AppRoutingMode] name
 *  - `apps`: stored entries, newline-separated
 */
object WindowsAppRouting {

    private const val PREFS = "app_routing"
    private const val KEY_MODE = "mode"
    private const val KEY_APPS = "apps"

    private val _config = MutableStateFlow(AppRoutingConfig())

    val config: StateFlow<AppRoutingConfig> = _config.asStateFlow()

    private val prefs: Settings by lazy { AppSettings.named(PREFS) }

    /** Load from disk into the flow. */
    fun init() {
        // Blank lines are dropped and duplicates collapse into the set. A missing apps key gives
        // an empty set.
        _config.value = AppRoutingConfig(
            mode = AppRoutingMode.fromName(prefs.getStringOrNull(KEY_MODE)),
            packageNames = prefs.getStringOrNull(KEY_APPS)
                ?.split('\n')
                ?.filter { it.isNotBlank() }
                ?.toSet()
                ?: emptySet(),
        )
    }

    /** Current in-memory value. */
    fun load(): AppRoutingConfig = _config.value

    /**
     * Persist when changed and notify [WindowsConnection].
     */
    fun save(config: AppRoutingConfig) {
        // An equal config skips the disk write and the WindowsConnection notification, so repeated
        // saves of the same value cause nothing.
        if (config == _config.value) return
        _config.value = config
        prefs.putString(KEY_MODE, config.mode.name)
        // The whole set is rewritten, newline-separated.
        prefs.putString(KEY_APPS, config.packageNames.joinToString("\n"))
        WindowsConnection.appRoutingChanged()
    }

    /**
     * The file name of [path] without an ".exe" / ".EXE" suffix.
     */
    fun processName(path: String): String =
        File(path).name.removeSuffix(".exe").removeSuffix(".EXE")

    /**
     * `{"iface", "appMode", "apps":[<name>...]}` for the helper. Under
     * ALLOW_LIST this process's own name is added to the list.
     */
    internal fun helperRequest(
        iface: String?,
        config: AppRoutingConfig = _config.value,
    ): JsonObject = buildJsonObject {
        // A null interface is sent as an empty string.
        put("iface", iface.orEmpty())
        put("appMode", when (config.mode) {
            AppRoutingMode.ALL -> "off"
            AppRoutingMode.ALLOW_LIST -> "only"
            AppRoutingMode.DISALLOW_LIST -> "bypass"
        })
        // Entries are reduced to bare process names and deduplicated. For example,
        // "C:\Apps\Foo.exe" and "Foo" both become one "Foo". Only ".exe" and ".EXE" are stripped,
        // so "Foo.Exe" stays distinct.
        val names = config.packageNames.map(::processName).toMutableSet()
        if (config.mode == AppRoutingMode.ALLOW_LIST) {
            // When the command path is unavailable, nothing is added and the list holds only the
            // user's entries.
            ownProcessName()?.let { names.add(it) }
        }
        // Sorted, so the same set always yields the same array.
        put("apps", buildJsonArray { names.sorted().forEach { add(JsonPrimitive(it)) } })
    }

    /**
     * This process's own name via [processName], or null when the command
     * path is unavailable.
     */
    private fun ownProcessName(): String? =
        ProcessHandle.current().info().command().orElse(null)?.let { processName(it) }
}
