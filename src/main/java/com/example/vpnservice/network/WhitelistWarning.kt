package com.example.vpnservice.network

/** Вид предупреждения о белом списке. */
enum class WhitelistWarning {
    Likely,
    Whitelist,
    NoInternet,
}
