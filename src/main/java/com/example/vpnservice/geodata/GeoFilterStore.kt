package com.example.vpnservice.geodata

import com.example.vpnservice.domain.RoutingFilterCatalog
import com.example.vpnservice.domain.RoutingMode
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.AppSettings
import com.example.vpnservice.ui.platform.StringSets
import com.russhwolf.settings.Settings

class GeoFilterStore {

    private val prefs: Settings =
        AppSettings.named(PREFS_NAME)
    private val sets: StringSets = AppSettings.stringSets(PREFS_NAME)

    /**
     * Пользователь когда-либо принимал решение о маршрутизации (ключ
     * [KEY_ROUTING_ENABLED] существует — неважно, было ли отложено или включено).
     * Этот ключ пишет [save].
     */
    fun hasSavedChoice(): Boolean = prefs.hasKey(KEY_ROUTING_ENABLED)

    /**
     * «Тихий апгрейд»: проверка выполняется один раз. Срабатывает только при
     * обновлении (lastUpdateMs > firstInstallMs, либо время установки неизвестно)
     * и только если пользователь ещё не сохранял выбор — тогда персистится
     * текущая конфигурация (по умолчанию full-tunnel, filtersEnabled=false).
     */
    fun keepFullTunnelOnUpgrade() {
        // This flag is set after the first check whatever its outcome, so every later call returns
        // here.
        if (prefs.getBoolean(KEY_INSTALL_CHECKED, false)) return
        if (!hasSavedChoice() && wasUpdated()) {
            // Saving the loaded config writes KEY_ROUTING_ENABLED. That fixes the current or
            // default choice, and hasSavedChoice then returns true.
            save(load())
        }
        prefs.putBoolean(KEY_INSTALL_CHECKED, true)
    }

    private fun wasUpdated(): Boolean {
        // Unknown install times count as an update.
        val times = AppInfo.installTimes() ?: return true
        return times.lastUpdateMs > times.firstInstallMs
    }

    fun load(): GeoFilterConfig {
        val modeName = prefs.getString(KEY_MODE, RoutingMode.ONLY_BLOCKED.name)
        // A mode name that no longer matches the enum falls back to ONLY_BLOCKED instead of
        // throwing.
        val mode = runCatching { RoutingMode.valueOf(modeName) }
            .getOrDefault(RoutingMode.ONLY_BLOCKED)
        // An absent filter set falls back to the catalog defaults.
        val ids = sets.get(KEY_FILTERS)
            ?: RoutingFilterCatalog.defaultEnabledIds()
        // Routing stays off until some choice has been saved.
        val enabled = prefs.getBoolean(KEY_ROUTING_ENABLED, false)
        return GeoFilterConfig(mode = mode, enabledFilterIds = ids, filtersEnabled = enabled)
    }

    fun save(config: GeoFilterConfig) {
        prefs.putString(KEY_MODE, config.mode.name)
        sets.put(KEY_FILTERS, config.enabledFilterIds)
        prefs.putBoolean(KEY_ROUTING_ENABLED, config.filtersEnabled)
    }

    companion object {
        private const val PREFS_NAME = "geo_filters"
        private const val KEY_MODE = "mode"
        private const val KEY_FILTERS = "filters"
        private const val KEY_ROUTING_ENABLED = "routing_enabled"
        private const val KEY_INSTALL_CHECKED = "install_checked"
    }
}
