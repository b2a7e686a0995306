/*
 * Models three outcomes of a desktop update check: available, up to date, unreachable.
 */
package com.example.vpnservice.update

sealed interface DesktopCheckResult {
    data class Available(val info: DesktopUpdateInfo) : DesktopCheckResult
    data object UpToDate : DesktopCheckResult
    data object Unreachable : DesktopCheckResult
}
