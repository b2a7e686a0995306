package com.example.vpnservice.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.plugin
import java.io.IOException

/** A client on the OkHttp engine with [HttpTimeout], so each request may set its own timeouts. */
fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
    install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        requestTimeoutMillis = 60_000
    }
}

/**
 * Requests to an API host go to [ApiDomains.current]. A failure that is not an HTTP answer may be
 * a blocked domain: switch to a working one and send once more.
 */
fun HttpClient.installApiDomains(): HttpClient = apply {
    plugin(HttpSend).intercept { request ->
        if (!ApiDomains.isApiHost(request.url.host)) return@intercept execute(request)
        request.url.host = ApiDomains.current
        try {
            execute(request)
        } catch (e: IOException) {
            if (!ApiDomains.recover(request.url.host)) throw e
            request.url.host = ApiDomains.current
            execute(request)
        }
    }
}
