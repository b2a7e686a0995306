package com.example.vpnservice.data.mobile

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.isSuccess
import java.io.IOException

/** Device headers sent with every request to the subscription link. */
data class SubscriptionDeviceHeaders(
    val hwid: String,
    val osName: String,
    val osVersion: String,
    val model: String,
    val userAgent: String,
) {
    fun applyTo(request: HttpRequestBuilder) = with(request) {
        header("x-hwid", hwid)
        header("x-device-os", osName)
        header("x-ver-os", osVersion)
        header("x-device-model", model)
        header("User-Agent", userAgent)
    }
}

/** Reports this device's HWID to the subscription link [link] of the signed-in account. */
class SubscriptionDeviceReporter(
    private val client: HttpClient,
    private val link: () -> String?,
) {
    sealed interface Result {
        data class Reported(val status: Int) : Result

        /** [final]: the link refused the device for good (4xx other than 408 and 429), so no retry. */
        data class Rejected(val status: Int, val final: Boolean) : Result

        /** No link known, or no HTTP answer. */
        data object Unreachable : Result
    }

    /** A GET of the link with the headers; only the status code counts. */
    suspend fun report(headers: SubscriptionDeviceHeaders): Result {
        val url = link() ?: return Result.Unreachable
        val status = try {
            client.get(url) { headers.applyTo(this) }.status
        } catch (e: IOException) {
            return Result.Unreachable
        }
        return when {
            status.isSuccess() -> Result.Reported(status.value)
            else -> Result.Rejected(status.value, final = status.value in 400..499 && status.value != 408 && status.value != 429)
        }
    }
}
