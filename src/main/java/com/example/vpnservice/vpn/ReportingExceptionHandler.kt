/*
 * When placed in a coroutine context, it is found under the CoroutineExceptionHandler key and
 * hands each uncaught exception to WindowsQualityReports.report.
 */
package com.example.vpnservice.vpn

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

internal class ReportingExceptionHandler :
    CoroutineExceptionHandler,
    AbstractCoroutineContextElement(CoroutineExceptionHandler) {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        WindowsQualityReports.report(exception)
    }
}
