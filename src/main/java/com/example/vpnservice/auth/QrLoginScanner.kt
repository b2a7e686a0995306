package com.example.vpnservice.auth

/** In-app QR login scanner; it only reports the outcome of a scan. */
interface QrLoginScanner {
    /** Launch the scanner; [onResult] receives the outcome. */
    fun scan(onResult: (QrLoginResult) -> Unit)
}
