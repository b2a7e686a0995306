package com.example.vpnservice.device

import com.example.vpnservice.data.mobile.SubscriptionDeviceHeaders
import com.example.vpnservice.data.mobile.SubscriptionDeviceReporter
import com.example.vpnservice.data.mobile.createDeviceSettings
import com.example.vpnservice.data.mobile.windowsComputerName
import com.example.vpnservice.data.mobile.windowsHwidSource
import com.example.vpnservice.data.mobile.windowsOsName
import com.example.vpnservice.data.mobile.windowsOsVersion
import com.example.vpnservice.data.mobile.windowsReleaseName
import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.logInfo
import com.russhwolf.settings.Settings

import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Windows device identity: a stable HWID and the device headers for the subscription link,
 * plus the one-time HWID report per sign-in session and the daily hello.
 *
 * State is kept in the device settings across restarts:
 *   - "hwid": derived once from the Windows hardware source and then reused;
 *   - "reported_session": hash of the session id whose HWID report is done, so the
 *     report is not repeated on every launch, only after a new sign-in.
 */
object WindowsDevice {

    /**
     * SupervisorJob keeps one failed send from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val settings: Settings by lazy { createDeviceSettings() }

    // In-memory guard against sending twice within one run.
    private val reported = mutableSetOf<String?>()

    private const val KEY_HWID = "hwid"
    private const val KEY_REPORTED_SESSION = "reported_session"
    private const val SALT = "speedfix_hwid_"

    /**
     * Hashes the hardware source, prefixes the salt and hashes again, then formats the first 32
     * hex digits as an upper-case UUID. Once stored, the value is reused even if the hardware
     * source changes.
     */
    fun getHwid(): String =
        settings.getStringOrNull(KEY_HWID) ?: toUuid(sha256Hex(SALT + sha256Hex(windowsHwidSource())))
            .also { settings.putString(KEY_HWID, it) }

    private fun getModel(): String = windowsComputerName()

    fun headers(): SubscriptionDeviceHeaders = SubscriptionDeviceHeaders(
        getHwid(),
        windowsOsName(),
        windowsOsVersion(),
        ascii(getModel()),
        ascii("SpeedFix/${AppInfo.versionName} (${windowsOsName()} ${windowsOsVersion()}; ${getModel()})"),
    )

    /**
     * Sends the HWID to the subscription link once per sign-in session.
     * The session hash is stored when the HWID was reported or finally rejected;
     * other outcomes drop the in-memory guard so the next start tries again.
     */
    fun reportOnce() {
        val session = AppContainer.authSession.currentSessionId
        val sessionHash = session?.let { sha256Hex(it) }
        // Already delivered in a previous run: do not send it again as long as you are signed in.
        if (sessionHash != null && settings.getStringOrNull(KEY_REPORTED_SESSION) == sessionHash) return
        // A null session (signed out) is tracked too, but only in memory, so every new run sends
        // again.
        if (!reported.add(session)) return
        scope.launch {
            try {
                val headers = headers()
                when (val result = AppContainer.subscriptionDeviceReporter.report(headers)) {
                    is SubscriptionDeviceReporter.Result.Reported -> {
                        log("HWID ${headers.hwid.take(8)}… sent to the subscription link: HTTP ${result.status}")
                        // Without a session nothing is persisted, so the next launch reports
                        // again.
                        sessionHash?.let { settings.putString(KEY_REPORTED_SESSION, it) }
                    }
                    is SubscriptionDeviceReporter.Result.Rejected -> {
                        if (result.final) {
                            log("Subscription link answered HTTP ${result.status}: HWID not sent, not retried for this sign-in")
                            sessionHash?.let { settings.putString(KEY_REPORTED_SESSION, it) }
                        } else {
                            log("Subscription link answered HTTP ${result.status}: HWID not sent, retried on the next start")
                            reported.remove(session)
                        }
                    }
                    SubscriptionDeviceReporter.Result.Unreachable -> {
                        log("Subscription link unreachable: HWID not sent, retried on the next start")
                        reported.remove(session)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled send is not logged as a failure.
                throw e
            } catch (e: Exception) {
                log("Could not send the HWID: ${e.message}")
                reported.remove(session) // transient error: the next start tries again
            }
        }
    }

    private fun log(message: String) = logInfo("WindowsDevice", message)

    /**
     * Each character outside printable ASCII becomes '?' so the header values stay ASCII, e.g.
     * "Café" gives "Caf?".
     */
    private fun ascii(value: String): String = buildString {
        for (c in value) append(if (c.code in 0x20..0x7E) c else '?')
    }

    /**
     * Each byte gives two lower-case hex digits, so the result is always 64 characters.
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Needs at least 32 hex characters; a SHA-256 hex string has 64. Example: "0123456789abcdef…"
     * becomes "01234567-89AB-CDEF-…".
     */
    private fun toUuid(hex: String): String {
        val h = hex.substring(0, 32).uppercase()
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
            "${h.substring(16, 20)}-${h.substring(20, 32)}"
    }

    /**
     * Sends the hello at most once a day per app version; a failed hello is retried on the next launch.
     */
    fun helloIfDue() {
        val now = System.currentTimeMillis()
        // The difference goes negative if the clock moved back, which counts as due. With no
        // stored time the default 0 makes it due as well. Due means 86,400,000 ms or more since
        // the last hello.
        val sentToday = now - settings.getLong(KEY_HELLO_AT, 0L) in 0..<HELLO_EVERY_MS
        // A new app version sends the hello again even within the same day.
        if (sentToday && settings.getStringOrNull(KEY_HELLO_VERSION) == AppInfo.versionName) return
        scope.launch {
            runCatching {
                val os = windowsReleaseName()
                val build = if (AppInfo.isDebug) "dev" else "release"
                AppContainer.sayHello(os, build)
            }.onSuccess {
                log("Hello sent: Windows ${windowsReleaseName()}")
                // Stores the time taken before the launch, not when the send finished.
                settings.putLong(KEY_HELLO_AT, now)
                settings.putString(KEY_HELLO_VERSION, AppInfo.versionName)
            }.onFailure {
                log("Hello not sent, next launch tries again: ${it.message}")
            }
        }
    }

    private const val KEY_HELLO_AT = "hello_sent_at"
    private const val KEY_HELLO_VERSION = "hello_sent_version"
    private const val HELLO_EVERY_MS = 24L * 60 * 60 * 1000
}
