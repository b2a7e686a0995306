package com.example.vpnservice.auth

/** Outcome of one in-app QR scan. */
sealed interface QrLoginResult {
    /** A sign-in link decoded from the QR code. */
    data class Scanned(val link: AuthDeepLink) : QrLoginResult

    /** The scanned text is not a login link. */
    data object NotALoginLink : QrLoginResult

    /** The scanner is still being made available. */
    data object Downloading : QrLoginResult

    /** No scanner is available. */
    data object Unavailable : QrLoginResult

    /** The scan was cancelled. */
    data object Cancelled : QrLoginResult
}
