package com.example.vpnservice.vpn

/**
 * The exit that recovered us, kept until it is forgotten.
 */
object RecoveryServer {
    /**
     * Volatile, so a value written through either setter is seen by readers on any thread.
     */
    @Volatile var key: String? = null
        private set

    fun connectingInstead(key: String) {
        this.key = key
    }

    fun forget() {
        key = null
    }
}
