package com.example.vpnservice.di

import com.example.vpnservice.data.FileSettings
import com.example.vpnservice.data.appDataDirectory
import com.example.vpnservice.data.createHttpClient
import com.example.vpnservice.data.installApiDomains
import com.example.vpnservice.data.mobile.QualityReporter
import com.example.vpnservice.data.mobile.SubscriptionDeviceReporter
import com.example.vpnservice.device.WindowsDevice
import com.example.vpnservice.ui.platform.AppInfo
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The app's shared services, each made on first use. */
object AppContainer {
    private const val CABINET_URL = "https://cabinet.example"

    /** The subscription link is the account's own address: never rewritten to another host. */
    private val http: HttpClient by lazy { createHttpClient() }

    /** Requests to the app's server, moved to a working API host when the primary is blocked. */
    private val api: HttpClient by lazy { createHttpClient().installApiDomains() }

    val authSession: AuthSession by lazy { AuthSession(FileSettings.Factory.create(AuthSession.STORE)) }

    val serverCatalog: ServerCatalog by lazy {
        ServerCatalog(http, { authSession.subscriptionUrl }, File(appDataDirectory, "subscription.json"))
    }

    val qualityReports: QualityReporter by lazy { QualityReporter() }

    val subscriptionDeviceReporter: SubscriptionDeviceReporter by lazy {
        SubscriptionDeviceReporter(http) { authSession.subscriptionUrl }
    }

    /** The hello to the app's server; throws on a network failure or a non-2xx answer. */
    suspend fun sayHello(os: String, build: String) {
        val body = buildJsonObject {
            put("hwid", WindowsDevice.getHwid())
            put("os", os)
            put("build", build)
            put("version", AppInfo.versionName)
            put("platform", "windows")
        }
        val response = api.post(AppInfo.updateBaseUrl.ifBlank { CABINET_URL } + "/api/app/hello") {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        if (!response.status.isSuccess()) throw IOException("HTTP ${response.status.value}")
    }
}
