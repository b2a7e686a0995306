package com.example.vpnservice.ui.platform

/**
 * Сведения о сборке — версия, debug-флаг, URL-схема и адрес обновлений.
 * Платформенный слой задаёт их через [init], а UI читает отсюда.
 */
object AppInfo {
    /**
     * Reading versionName or appScheme before init throws UninitializedPropertyAccessException.
     */
    lateinit var versionName: String
        private set
    var versionCode: Int = 0
        private set
    var isDebug: Boolean = false
        private set
    /** URL-схема приложения. */
    lateinit var appScheme: String
        private set
    /** Базовый URL для проверки обновлений; пустая строка, если не задан. */
    var updateBaseUrl: String = ""
        private set

    /** Время установки и последнего обновления; null — неизвестно. */
    private var installTimes: () -> InstallTimes? = { null }

    /**
     * Each call overwrites every field. An omitted updateBaseUrl resets it to "".
     */
    fun init(
        versionName: String, versionCode: Int, isDebug: Boolean,
        appScheme: String, installTimes: () -> InstallTimes, updateBaseUrl: String = "",
    ) {
        this.versionName = versionName
        this.versionCode = versionCode
        this.isDebug = isDebug
        this.appScheme = appScheme
        this.installTimes = installTimes
        this.updateBaseUrl = updateBaseUrl
    }

    /**
     * Returns null before init. After init the supplied lambda runs on every call, so any caching
     * is up to that lambda.
     */
    fun installTimes(): InstallTimes? = installTimes.invoke()
}
