package com.example.vpnservice.platform

import com.example.vpnservice.ui.platform.logInfo

/** Caught errors worth a look: on the desktop they go to the app log with their stack trace. */
object ErrorReporter {
    fun captureException(throwable: Throwable) {
        logInfo("ErrorReporter", throwable.stackTraceToString())
    }
}
