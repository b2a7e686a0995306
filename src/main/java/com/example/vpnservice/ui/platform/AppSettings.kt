package com.example.vpnservice.ui.platform

import com.example.vpnservice.data.ApiDomains
import com.russhwolf.settings.Settings

/**
 * Общая фабрика хранилища настроек для UI-модуля. Без инициализации не работает.
 */
object AppSettings {
    /**
     * named and anything else that uses the factory throw UninitializedPropertyAccessException
     * until init runs.
     */
    private lateinit var factory: Settings.Factory

    /**
     * Each call registers the log and a fresh store with ApiDomains again.
     */
    fun init(factory: Settings.Factory) {
        AppSettings.factory = factory
        // Домены API пишут лог через logInfo и хранят состояние в отдельном файле.
        ApiDomains.setLog { logInfo("ApiDomains", it) }
        ApiDomains.attach(factory.create("api_domains"))
    }

    fun named(name: String): Settings = factory.create(name)

    /** `Set<String>` поверх обычного хранилища: набор хранится одной строкой
     *  с разделителем `\n`. */
    fun stringSets(name: String): StringSets = platformStringSets(name)
}
