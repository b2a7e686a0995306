/*
 * Checks a remote endpoint for a newer Windows installer, downloads it with SHA-256 verification
 * and launches it. All progress goes through one state flow: check moves it to None, Available or
 * Ready; download moves Available or Failed to Downloading, then to Ready, Failed or back to
 * Available; install needs Ready and either starts the installer or records why it could not.
 * start runs check on a background loop, while checkNow, download, cancel and install are called
 * from outside. Jobs, the state flow and the update directory are shared by all of these paths. A
 * marker file holding the installer's PID lets a later launch ask installInProgress.
 */
package com.example.vpnservice.update

import com.example.vpnservice.data.ApiDomains
import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.ui.platform.logInfo
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object WindowsUpdater {

    /**
     * SupervisorJob keeps a failed check or download from cancelling the loop or the other jobs;
     * IO suits the blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * OkHttp's read timeout limits each wait for data, not the whole download, so a long installer
     * download can take well over 30 seconds.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val directory: File by lazy {
        // Falls back to the JVM temp directory when LOCALAPPDATA is not set.
        File(System.getenv("LOCALAPPDATA") ?: System.getProperty("java.io.tmpdir"), "SpeedFix/updates")
    }

    private val _state = MutableStateFlow<DesktopUpdateState>(DesktopUpdateState.None)
    val state: StateFlow<DesktopUpdateState> = _state.asStateFlow()

    /**
     * Holds the dismissed version code; null means nothing is dismissed.
     */
    private val _dismissed = MutableStateFlow<Long?>(null)
    val dismissed: StateFlow<Long?> = _dismissed.asStateFlow()

    /**
     * The check the loop launched most recently, kept so checkNow can wait for it.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Set once and never cleared, so start only runs the loop the first time it is called.
     */
    private var loop: Job? = null

    private val installLock = Mutex()

    /**
     * One extra buffer slot lets tryEmit succeed without suspending while a collector is busy;
     * with no collector the event is dropped.
     */
    private val _installStarted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val installStarted: SharedFlow<Unit> = _installStarted

    // Updates are off when no update base URL is configured.
    val enabled: Boolean
        get() = AppInfo.updateBaseUrl.isNotBlank()

    /**
     * The first check runs at once, then every CHECK_EVERY_MS; a cycle skips its check while a
     * download is active.
     */
    fun start() {
        if (!enabled || loop != null) return
        loop = scope.launch {
            while (true) {
                // The check runs as its own child job so checkJob can be joined, and the loop
                // waits for it before the delay starts.
                if (downloadJob?.isActive != true) launch { check() }.also { checkJob = it }.join()
                delay(CHECK_EVERY_MS)
            }
        }
    }

    // A known update that is already past the Available stage is returned without
    // a new request; otherwise a running check is awaited before checking again.
    suspend fun checkNow(): DesktopCheckResult = withContext(Dispatchers.IO) {
        if (!enabled) return@withContext DesktopCheckResult.Unreachable

        // If the state is Ready, Downloading or Failed, its info is returned without a request; an
        // Available state is checked again, so a newer release can replace it.
        stateInfo()?.takeIf { _state.value !is DesktopUpdateState.Available }?.let {
            return@withContext DesktopCheckResult.Available(it)
        }

        // Waiting first keeps this call from running next to the loop's own check and racing on
        // the state.
        checkJob?.join()
        check()
    }

    private fun stateInfo(): DesktopUpdateInfo? = when (val current = _state.value) {
        DesktopUpdateState.None -> null
        is DesktopUpdateState.Available -> current.info
        is DesktopUpdateState.Downloading -> current.info
        is DesktopUpdateState.Ready -> current.info
        is DesktopUpdateState.Failed -> current.info
    }

    /**
     * Returns Unreachable when both fetches fail, UpToDate when the server offers nothing newer,
     * and otherwise Available, with the state set to match.
     */
    private fun check(): DesktopCheckResult {
        val info = try {
            fetchLatest()
        } catch (error: Exception) {
            // A network failure that is not an HTTP status may be a blocked domain:
            // switch to a working one and fetch once more.
            val shouldRetry = error is IOException &&
                    error.message?.startsWith("HTTP ") != true &&
                    runBlocking { ApiDomains.recover(ApiDomains.current) }

            // second stays null when no retry is allowed, which leads to Unreachable below.
            val second = if (shouldRetry) runCatching { fetchLatest() } else null
            if (second == null || second.isFailure) {
                logInfo("WindowsUpdater", "update check failed: ${error.message}")
                return DesktopCheckResult.Unreachable
            }
            // A successful retry can still give null, which is treated as up to date below.
            second.getOrNull()
        }

        // For example, with installed version code 41 and a server answer of 41, the state becomes
        // None and every finished file in the update directory is deleted.
        if (info == null || info.versionCode <= AppInfo.versionCode) {
            _state.value = DesktopUpdateState.None
            cleanUp(keep = null)
            return DesktopCheckResult.UpToDate
        }

        // A relaunch within the same version code finds the file it downloaded
        // before, so it is not downloaded again.
        if ((_state.value as? DesktopUpdateState.Ready)?.info != info) {
            // A file already on disk whose hash matches skips straight to Ready; cleanUp then
            // removes installers for other versions but keeps this one.
            val target = installerFile(info)
            _state.value = if (target.isFile && sha256(target) == info.sha256) {
                DesktopUpdateState.Ready(info, target)
            } else {
                DesktopUpdateState.Available(info)
            }
            cleanUp(keep = target)
        }
        return DesktopCheckResult.Available(info)
    }

    /**
     * Returns null when available is not true or version_code or sha256 is missing; a non-2xx
     * status throws an IOException with the message "HTTP <code>", which check uses to skip domain
     * recovery.
     */
    private fun fetchLatest(): DesktopUpdateInfo? {
        val url = ApiDomains.rewrite("${AppInfo.updateBaseUrl}/api/app/$PLATFORM/latest")

        val body = client.newCall(Request.Builder().url(url).build())
            .execute()
            .use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                // An empty body becomes {} and so yields null; a body that is not a JSON object
                // throws a non-IO exception, which check does not retry.
                json.parseToJsonElement(it.body?.string().orEmpty().ifEmpty { "{}" }).jsonObject
            }

        if (body.primitive("available")?.booleanOrNull != true) return null

        val versionCode = body.primitive("version_code")?.longOrNull ?: return null

        // versionName falls back to the code as text and size to 0, and the hash is lowercased to
        // match toHex.
        return DesktopUpdateInfo(
            versionCode = versionCode,
            versionName = body.string("version_name") ?: versionCode.toString(),
            size = body.primitive("size")?.longOrNull ?: 0,
            sha256 = body.string("sha256")?.lowercase() ?: return null,
            changes = (body["changes"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeUnless { p -> p is JsonNull }?.content?.takeIf { s -> s.isNotBlank() } }
                .orEmpty(),
            // A relative path is resolved against the update base URL.
            url = body.string("url") ?: "/api/downloads/speedfix/$PLATFORM",
            fileName = body.string("file_name"),
        )
    }

    // Dismisses only this version code.
    fun dismiss(info: DesktopUpdateInfo) {
        _dismissed.value = info.versionCode
    }

    /**
     * Only an Available or Failed state starts a download; any other state returns without change.
     */
    fun download() {
        val info = when (val current = _state.value) {
            is DesktopUpdateState.Available -> current.info
            // A failed download can be started again.
            is DesktopUpdateState.Failed -> current.info
            else -> return
        }
        // One download at a time.
        if (downloadJob?.isActive == true) return

        // The state is set before the launch, so a second call made right away already sees
        // Downloading and returns.
        _state.value = DesktopUpdateState.Downloading(info, downloaded = 0, total = info.size)
        downloadJob = scope.launch {
            try {
                _state.value = downloadAndCheck(info)
            } catch (gone: CancellationException) {
                _state.value = DesktopUpdateState.Available(info)
                throw gone
            } catch (error: Exception) {
                // Any other failure, such as a URL the request builder rejects, ends the download
                // too, so it can be started again.
                logInfo("WindowsUpdater", "update download failed: ${error.message}")
                _state.value = DesktopUpdateState.Failed(info, DesktopUpdateState.Failed.Reason.Network)
            }
        }
    }

    fun cancel() {
        downloadJob?.cancel()
    }

    /**
     * Streams into a .part file while hashing the same bytes, then moves the file to its final
     * name only when the hash matches.
     */
    private suspend fun downloadAndCheck(
        info: DesktopUpdateInfo,
    ): DesktopUpdateState {
        val target = installerFile(info)
        val partial = File(target.path + ".part")

        val url = ApiDomains.rewrite(
            if (info.url.startsWith("http")) info.url else "${AppInfo.updateBaseUrl}${info.url}"
        )

        val digest = MessageDigest.getInstance("SHA-256")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")

                val source = response.body ?: throw IOException("empty body")
                // When the server gives no length, contentLength is -1, so the advertised size is
                // used, and that may itself be 0.
                val total = source.contentLength().takeIf { it > 0 } ?: info.size
                var downloaded = 0L
                var lastUpdate = 0L

                source.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancel takes effect between buffer reads; a read already blocked
                            // waits until it returns or the read timeout ends it.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read

                            val now = System.nanoTime() / 1_000_000
                            // This caps progress updates at about one per 100 ms, whatever the
                            // chunk rate.
                            if (now - lastUpdate >= PROGRESS_EVERY_MS) {
                                lastUpdate = now
                                _state.value = DesktopUpdateState.Downloading(info, downloaded, total)
                            }
                        }
                    }
                }
                // A final update ensures the last count is published even if it fell within the
                // throttle window.
                _state.value = DesktopUpdateState.Downloading(info, downloaded, total)
            }

            val sha = digest.digest().toHex()
            if (sha != info.sha256) return DesktopUpdateState.Failed(info, DesktopUpdateState.Failed.Reason.Corrupt)

            // The old target is removed first, because renameTo can fail when the destination
            // exists.
            target.delete()
            if (!partial.renameTo(target)) throw IOException("rename failed")
            return DesktopUpdateState.Ready(info, target)
        } finally {
            // This runs on every path; after a successful rename the .part file is already gone,
            // so the delete does nothing.
            partial.delete()
        }
    }

    // Only one call at a time may hand the installer over; a concurrent call returns false.
    suspend fun install(): Boolean = withContext(Dispatchers.IO) {
        // tryLock rather than lock, so a second caller returns false at once instead of launching
        // the installer a second time.
        if (!installLock.tryLock()) return@withContext false
        try {
            val ready = (_state.value as? DesktopUpdateState.Ready) ?: return@withContext false

            // If the file disappeared after the check, the state goes back to Available so it can
            // be downloaded again.
            if (!ready.file.isFile) {
                _state.value = DesktopUpdateState.Available(ready.info)
                return@withContext false
            }
            try {
                // The file is checked again right before it is handed to the installer.
                if (sha256(ready.file) != ready.info.sha256) {
                    _state.value = DesktopUpdateState.Failed(ready.info, DesktopUpdateState.Failed.Reason.Corrupt)
                    return@withContext false
                }

                // An .msi is passed to msiexec with /i, and an .exe is run directly.
                val command = if (ready.file.name.endsWith(".msi", ignoreCase = true)) {
                    listOf("msiexec.exe", "/i", ready.file.absolutePath)
                } else {
                    listOf(ready.file.absolutePath)
                }
                val process = ProcessBuilder(command).start()

                _installStarted.tryEmit(Unit)

                // The installer's PID is kept so that a later launch can tell whether
                // it is still running.
                runCatching { directory.resolve(INSTALLING_FILE).writeText(process.pid().toString()) }

                return@withContext true
            } catch (error: IOException) {
                logInfo("WindowsUpdater", "could not start the installer: ${error.message}")
                _state.value = DesktopUpdateState.Failed(ready.info, DesktopUpdateState.Failed.Reason.NoInstaller)
                return@withContext false
            }
        } finally {
            installLock.unlock()
        }
    }

    // A PID can be reused, so the process must also still be msiexec when its command is known.
    fun installInProgress(): Boolean {
        val marker = directory.resolve(INSTALLING_FILE)
        // A missing, unreadable or non-numeric marker counts as no install.
        val pid = runCatching { marker.readText().trim().toLong() }.getOrNull() ?: return false

        val alive = ProcessHandle.of(pid).filter { it.isAlive }
            .map { it.info().command().map { p -> File(p).name.equals("msiexec.exe", ignoreCase = true) }.orElse(true) }
            .orElse(false)

        if (!alive) runCatching { marker.delete() }
        return alive
    }

    // Removes the install marker.
    fun installFinished() {
        runCatching { directory.resolve(INSTALLING_FILE).delete() }
    }

    /**
     * Example: "Setup.EXE" gives SpeedFix-42.exe, while "setup.zip" or a missing name gives
     * SpeedFix-42.msi; the directory is created as a side effect.
     */
    private fun installerFile(info: DesktopUpdateInfo): File {
        // Only a known installer extension is taken from the file name; anything else is saved as an MSI.
        val extension = info.fileName?.substringAfterLast('.', "")?.lowercase()
            ?.takeIf { it in INSTALLER_EXTENSIONS } ?: "msi"

        directory.mkdirs()
        return File(directory, "SpeedFix-${info.versionCode}.$extension")
    }

    /**
     * With keep null every entry is deleted; .part files are always skipped, and a missing
     * directory makes listFiles return null, so nothing happens.
     */
    private fun cleanUp(keep: File?) {
        directory.listFiles()
            ?.filter { it != keep && !it.name.endsWith(".part") }
            ?.forEach(File::delete)
    }

    /**
     * Hashes the whole file in 64 KiB chunks into the same lowercase hex form the download path
     * produces.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Each byte becomes two lowercase hex digits; for example, byte -1 becomes "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * A JSON null, or an array or object, counts as absent.
     */
    private fun JsonObject.primitive(name: String): JsonPrimitive? =
        (this[name] as? JsonPrimitive)?.takeUnless { it is JsonNull }

    /**
     * Blank values and the literal text "null" also count as absent.
     */
    private fun JsonObject.string(name: String): String? =
        primitive(name)?.content?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, that is three hours.
     */
    private const val CHECK_EVERY_MS = 3 * 60 * 60 * 1000L

    private const val PROGRESS_EVERY_MS = 100L

    private const val PLATFORM = "windows"

    private const val INSTALLING_FILE = "installing"

    private val INSTALLER_EXTENSIONS = setOf("msi", "exe")
}
