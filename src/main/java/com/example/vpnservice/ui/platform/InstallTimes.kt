/*
 * Holds the first-install and last-update times in epoch milliseconds.
 */
package com.example.vpnservice.ui.platform

data class InstallTimes(val firstInstallMs: Long, val lastUpdateMs: Long)
