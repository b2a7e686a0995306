package com.example.vpnservice.ui.settings

import com.example.vpnservice.platform.ErrorReporter
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.AppSettings
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Server list settings - preferences for how the server list is displayed
 * and how servers are auto-selected.
 */
object ServerListSettings {

    const val QUICK_AUTO_SELECT_SERVERS = 3

    /** Max gap between first install and last update still counted as fresh. */
    private const val FRESH_INSTALL_TOLERANCE_MS = 10_000L

    /**
     * Shared with DebugSettings. The key strings below are the stored names, so renaming one drops
     * the saved value.
     */
    private const val PREFS = "app_settings"
    private const val KEY_EXTRA_TOOLS = "server_list_extra_tools"
    private const val KEY_IGNORE_RECOMMENDED = "pick_ignores_recommended"
    private const val KEY_QUICK_AUTO_SELECT = "quick_auto_select"
    private const val KEY_DISABLE_ANIMATIONS = "server_list_disable_animations"
    private const val KEY_COMPACT_LIST = "server_list_compact"
    private const val KEY_FLAT_LIST = "server_list_flat"
    private const val KEY_SKIP_RU_BRIDGES = "auto_skips_ru_bridges"
    private const val KEY_SKIP_RU = "auto_skips_ru"
    private const val KEY_PRECISE_TEST = "precise_server_test"

    /** When ON, auto-select ignores the recommended mark. Off by default;
     *  a fresh install seeds it ON (see [init]). */
    private val _ignoreRecommended = MutableStateFlow(false)
    val ignoreRecommended: StateFlow<Boolean> = _ignoreRecommended.asStateFlow()

    /** Quick auto-select (see [QUICK_AUTO_SELECT_SERVERS]). Off by default;
     *  a fresh install seeds it ON (see [init]). */
    private val _quickAutoSelect = MutableStateFlow(false)
    val quickAutoSelect: StateFlow<Boolean> = _quickAutoSelect.asStateFlow()

    /** When ON, animations are disabled. Off by default. */
    private val _disableAnimations = MutableStateFlow(false)
    val disableAnimations: StateFlow<Boolean> = _disableAnimations.asStateFlow()

    /** Compact server-list cards. ON by default. */
    private val _compactList = MutableStateFlow(true)
    val compactList: StateFlow<Boolean> = _compactList.asStateFlow()

    /** "Плоский список" - show the server list flat instead of grouped. Off by
     *  default. */
    private val _flatList = MutableStateFlow(false)
    val flatList: StateFlow<Boolean> = _flatList.asStateFlow()

    /** "Автовыбор без RU-мостов" - when ON, auto-select skips bridge bundles
     *  whose real egress is RU. Off by default. */
    private val _skipRussianBridges = MutableStateFlow(false)
    val skipRussianBridges: StateFlow<Boolean> = _skipRussianBridges.asStateFlow()

    /** «Автовыбор без РФ» - when ON, auto-select skips Russian-egress hosts.
     *  Off by default. */
    private val _skipRussian = MutableStateFlow(false)
    val skipRussian: StateFlow<Boolean> = _skipRussian.asStateFlow()

    fun init() {
        val p = prefs()
        // Only keys ABSENT from prefs are seeded, from the fresh-install signal;
        // a stored value (even false) is never overwritten. When the signal is
        // unavailable (null) the keys stay absent and the defaults (false) apply.
        if (!p.hasKey(KEY_QUICK_AUTO_SELECT) || !p.hasKey(KEY_IGNORE_RECOMMENDED)) {
            // Reached only while a key is missing. After an update the check returns false and
            // that false is stored, so later launches keep the stored value and skip the check.
            isFreshInstall()?.let { fresh ->
                if (!p.hasKey(KEY_QUICK_AUTO_SELECT)) p.putBoolean(KEY_QUICK_AUTO_SELECT, fresh)
                if (!p.hasKey(KEY_IGNORE_RECOMMENDED)) p.putBoolean(KEY_IGNORE_RECOMMENDED, fresh)
            }
        }
        // These reads come after seeding, so seeded values take effect on this same launch.
        // Observers see the hardcoded defaults until init runs.
        _extraTools.value = p.getBoolean(KEY_EXTRA_TOOLS, false)
        _ignoreRecommended.value = p.getBoolean(KEY_IGNORE_RECOMMENDED, false)
        _quickAutoSelect.value = p.getBoolean(KEY_QUICK_AUTO_SELECT, false)
        _disableAnimations.value = p.getBoolean(KEY_DISABLE_ANIMATIONS, false)
        _compactList.value = p.getBoolean(KEY_COMPACT_LIST, true)
        _flatList.value = p.getBoolean(KEY_FLAT_LIST, false)
        _skipRussianBridges.value = p.getBoolean(KEY_SKIP_RU_BRIDGES, false)
        _skipRussian.value = p.getBoolean(KEY_SKIP_RU, false)
        _preciseServerTest.value = p.getBoolean(KEY_PRECISE_TEST, false)
    }

    /** True when this looks like a first-ever install (firstInstallTime ≈
     *  lastUpdateTime, within [FRESH_INSTALL_TOLERANCE_MS]). An update keeps
     *  firstInstall far older than lastUpdate → false. Returns null when the
     *  signal is unavailable or fails → caller leaves keys absent so defaults
     *  apply. */
    private fun isFreshInstall(): Boolean? {
        return try {
            val t = AppInfo.installTimes()
                ?: return null
            // abs makes the check independent of which timestamp is larger. E.g. first 1_000 ms
            // and last 9_000 ms give 8_000 ≤ 10_000, so the install is fresh. An update much later
            // far exceeds the tolerance.
            kotlin.math.abs(t.lastUpdateMs - t.firstInstallMs) <= FRESH_INSTALL_TOLERANCE_MS
        } catch (e: Exception) {
            // Errors are reported and swallowed, so a failing install-time lookup cannot make init
            // throw.
            ErrorReporter.captureException(e)
            null
        }
    }

    /**
     * The flow is updated first and then persisted; only the stored value survives a restart.
     */
    fun setQuickAutoSelect(enabled: Boolean) {
        _quickAutoSelect.value = enabled
        prefs().putBoolean(KEY_QUICK_AUTO_SELECT, enabled)
    }

    fun setDisableAnimations(disabled: Boolean) {
        _disableAnimations.value = disabled
        prefs().putBoolean(KEY_DISABLE_ANIMATIONS, disabled)
    }

    fun setFlatList(enabled: Boolean) {
        _flatList.value = enabled
        prefs().putBoolean(KEY_FLAT_LIST, enabled)
    }

    fun setCompactList(enabled: Boolean) {
        _compactList.value = enabled
        prefs().putBoolean(KEY_COMPACT_LIST, enabled)
    }

    /**
     * Declared below init, but object properties are initialised before any call to init can run,
     * so init can still assign it.
     */
    private val _extraTools = MutableStateFlow(false)
    /** When ON, the extra tools are shown. Off by default. */
    val extraTools: StateFlow<Boolean> = _extraTools.asStateFlow()

    fun setExtraTools(enabled: Boolean) {
        _extraTools.value = enabled
        prefs().putBoolean(KEY_EXTRA_TOOLS, enabled)
    }

    fun setSkipRussianBridges(skip: Boolean) {
        _skipRussianBridges.value = skip
        prefs().putBoolean(KEY_SKIP_RU_BRIDGES, skip)
    }

    fun setSkipRussian(skip: Boolean) {
        _skipRussian.value = skip
        prefs().putBoolean(KEY_SKIP_RU, skip)
    }

    /** «Точный тест серверов (★)» - when ON, server selection uses the precise
     *  server test. Off by default. */
    private val _preciseServerTest = MutableStateFlow(false)
    val preciseServerTest: StateFlow<Boolean> = _preciseServerTest.asStateFlow()

    fun setPreciseServerTest(enabled: Boolean) {
        _preciseServerTest.value = enabled
        prefs().putBoolean(KEY_PRECISE_TEST, enabled)
    }

    /**
     * Any setter call stores its key explicitly, so later launches never reseed that key from the
     * install signal.
     */
    fun setIgnoreRecommended(ignore: Boolean) {
        _ignoreRecommended.value = ignore
        prefs().putBoolean(KEY_IGNORE_RECOMMENDED, ignore)
    }

    private fun prefs(): Settings = AppSettings.named(PREFS)
}
