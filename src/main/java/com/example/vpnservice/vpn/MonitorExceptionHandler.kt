/*
 * Acts as a coroutine context element that receives exceptions the coroutines carrying it leave
 * uncaught, and logs them.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.logInfo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Logs uncaught failures of monitor tasks. */
internal class MonitorExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        // Logs only the exception's string form, without its stack trace; the context argument is
        // unused.
        logInfo("WindowsServerMonitor", "monitor task failed: $exception")
    }
}
