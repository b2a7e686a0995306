package com.example.vpnservice.vpn.monitor

/**
 * Флаг «сейчас идёт переход ротации на тег».
 */
object RotationHops {
    /** Тег, на который сейчас идёт переход (null — перехода нет). */
    @Volatile
    private var target: String? = null

    /** Отмечает начало перехода на тег [to]. */
    fun hopping(to: String) {
        // Only one target is tracked. A new call replaces the previous one.
        target = to
    }

    fun clear() {
        target = null
    }

    /** Идёт ли прямо сейчас переход на указанный тег. */
    fun isHop(key: String): Boolean = key == target
}
