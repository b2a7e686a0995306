package com.example.vpnservice.ui.platform

/** Хранилище наборов строк по ключу. */
interface StringSets {
    /**
     * null means the key was never stored. An empty set is a stored value.
     */
    operator fun get(key: String): Set<String>?
    fun put(key: String, value: Set<String>)
}
