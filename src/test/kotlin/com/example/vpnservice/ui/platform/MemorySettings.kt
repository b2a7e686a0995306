package com.example.vpnservice.ui.platform

import com.russhwolf.settings.ExperimentalSettingsImplementation
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import java.util.Properties

/** In-memory settings for tests: one store per name for the whole run. */
@OptIn(ExperimentalSettingsImplementation::class)
object MemorySettings : Settings.Factory {
    private val stores = HashMap<String, Settings>()

    override fun create(name: String?): Settings =
        synchronized(stores) { stores.getOrPut(name ?: "default") { PropertiesSettings(Properties()) } }

    /** Makes these stores the app's settings and empties the [names] ones; returns the first. */
    fun use(vararg names: String): Settings {
        AppSettings.init(this)
        names.forEach { create(it).clear() }
        return create(names.firstOrNull())
    }

    /** AppInfo for a build [versionCode] whose install times come from [times]. */
    fun appInfo(versionCode: Int = 1, times: () -> InstallTimes = { InstallTimes(0, 0) }) =
        AppInfo.init("test", versionCode, false, "testapp", times)
}
