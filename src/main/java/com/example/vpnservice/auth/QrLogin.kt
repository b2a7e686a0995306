package com.example.vpnservice.auth

/**
 * Turns scanned text into a [QrLoginResult]: surrounding whitespace is trimmed
 * and the rest is handed to [AuthDeepLink.parse]; anything that is not a login
 * link is [QrLoginResult.NotALoginLink].
 */
fun scannedText(raw: String?): QrLoginResult {
    // Trimming lets a scan with stray spaces or line breaks still parse. Null input becomes
    // NotALoginLink.
    val link = AuthDeepLink.parse(raw?.trim())
    return if (link != null) QrLoginResult.Scanned(link) else QrLoginResult.NotALoginLink
}
