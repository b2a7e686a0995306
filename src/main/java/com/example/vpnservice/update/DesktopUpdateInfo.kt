package com.example.vpnservice.update

/** Metadata of a published desktop release. */
data class DesktopUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val size: Long,          // installer size in bytes
    val sha256: String,      // digest the downloaded installer must match
    val changes: List<String>,
    val url: String,
    val fileName: String?,   // suggested local filename, if any
)
