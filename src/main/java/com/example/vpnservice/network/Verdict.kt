package com.example.vpnservice.network

/** Итоговый вердикт проверки белого списка. */
enum class Verdict {
    Whitelist,

    NoInternet,

    Ok,

    Unclear,
}
