/*
 * Drives WindowsUpdater against the StandIns backend. Each test publishes a release through
 * /_standin/release, checks the feed with checkNow, downloads, and reads the DesktopUpdateState
 * the updater publishes. freshLaunch runs before each test and resets the private _state flow to
 * None, so state from one test does not leak into the next. normalAnswers clears every forced HTTP
 * status afterwards. Downloads run in the background, so tests poll with awaitSettled until the
 * state leaves Downloading.
 */
package com.example.vpnservice.update

import com.example.vpnservice.StandIns
import com.example.vpnservice.update.DesktopUpdateState.Failed.Reason
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** J16 through the backend stand-in: the app runs as build 100. */
class WindowsUpdaterTest {
    /**
     * Release files are written here, and normalAnswers lists these files to reset the download
     * path of each one.
     */
    private val releases: File = Files.createTempDirectory("releases").toFile()

    @BeforeEach
    fun freshLaunch() {
        // With the app at build 100, any release code above 100 is newer and build 99 is older.
        StandIns.useBackend(versionCode = 100)
        // A new process knows no update: the updater's state starts at None.
        @Suppress("UNCHECKED_CAST")
        val state = WindowsUpdater::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(WindowsUpdater) as MutableStateFlow<DesktopUpdateState>
        // The state lives in a private field of the updater object, so it can only be set back by
        // reflection. Renaming _state breaks every test here.
        state.value = DesktopUpdateState.None
    }

    @AfterEach
    fun normalAnswers() {
        // A null status restores normal answers after a test forced an error code.
        StandIns.status(LATEST, null)
        releases.listFiles()?.forEach { StandIns.status("/api/downloads/installer/${it.name}", null) }
    }

    /** Publishes a release file [name] of build [code]; [sha256] and [url] override the advertised hash and link. */
    private fun release(name: String, code: Int, sha256: String? = null, url: String? = null): ByteArray {
        // Random bytes make each file distinct, so a content or hash check cannot match an earlier
        // download.
        val bytes = Random.nextBytes(300_000)
        val file = File(releases, name).apply { writeBytes(bytes) }
        // Each optional field starts with a comma so it appends to the JSON object. With neither
        // override, nothing is appended.
        val hash = sha256?.let { ""","sha256":"$it"""" }.orEmpty() + url?.let { ""","url":"$it"""" }.orEmpty()
        // The version is the code followed by ".0", and changes always holds one entry, which the
        // first test reads back.
        StandIns.post("/_standin/release", """{"path":"${file.path}","version":"$code.0","code":$code,"changes":["Faster connect"]$hash}""")
        return bytes
    }

    private fun awaitSettled(): DesktopUpdateState {
        StandIns.await { WindowsUpdater.state.value !is DesktopUpdateState.Downloading }
        return WindowsUpdater.state.value
    }

    /**
     * checkNow must return Available; any other result fails the test at this point.
     */
    private suspend fun available(): DesktopUpdateInfo = assertIs<DesktopCheckResult.Available>(WindowsUpdater.checkNow()).info

    /**
     * Check, download and wait, requiring Ready; used where a test needs a finished file.
     */
    private suspend fun downloaded(): DesktopUpdateState.Ready {
        available()
        WindowsUpdater.download()
        return assertIs<DesktopUpdateState.Ready>(awaitSettled())
    }

    @Test
    fun `a newer release is found, downloaded with progress, verified and handed to the installer`() = runBlocking<Unit> {
        val bytes = release("setup-200.msi", 200)
        val info = available()
        assertEquals(200L, info.versionCode)
        assertEquals(bytes.size.toLong(), info.size)
        assertEquals(listOf("Faster connect"), info.changes)
        // A found update is also published as the Available state.
        assertEquals(DesktopUpdateState.Available(info), WindowsUpdater.state.value)

        val seen = CopyOnWriteArrayList<DesktopUpdateState>()
        // An unconfined collector records states as they are emitted, so the Downloading steps
        // between the start and Ready are seen.
        val watch = launch(Dispatchers.Unconfined) { WindowsUpdater.state.collect { seen += it } }
        WindowsUpdater.download()
        val ready = assertIs<DesktopUpdateState.Ready>(awaitSettled())
        watch.cancel()
        val progress = seen.filterIsInstance<DesktopUpdateState.Downloading>()
        // Progress starts at 0 bytes and ends at the full 300_000, with fraction 1.
        assertEquals(0L, progress.first().downloaded)
        assertEquals(bytes.size.toLong(), progress.last().downloaded)
        assertEquals(1f, progress.last().fraction)
        assertContentEquals(bytes, ready.file.readBytes())
        assertTrue(ready.file.name.endsWith(".msi"), ready.file.name)

        WindowsUpdater.dismiss(info)
        // dismiss stores the build code of the dismissed update, 200 here.
        assertEquals(200L, WindowsUpdater.dismissed.value)

        // This machine has no msiexec: the start fails and says so.
        assertFalse(WindowsUpdater.install())
        // The Failed state keeps the info, so it still names the update that could not start.
        assertEquals(DesktopUpdateState.Failed(info, Reason.NoInstaller), WindowsUpdater.state.value)
    }

    @Test
    fun `the installer keeps an exe or msi extension of the release file, anything else is saved as an MSI`() = runBlocking<Unit> {
        // The extension is matched without regard to case, so Setup-201.EXE keeps .exe, while .zip
        // falls back to .msi.
        for ((name, extension) in listOf("Setup-201.EXE" to ".exe", "setup-202.zip" to ".msi")) {
            // Resets the state to None between rounds, since each round leaves it at Ready.
            freshLaunch()
            // The build code is the digits of the name: 201, then 202.
            release(name, name.filter(Char::isDigit).toInt())
            assertTrue(downloaded().file.name.endsWith(extension), "$name saved as ${WindowsUpdater.state.value}")
        }
    }

    @Test
    fun `checkNow asks the feed while an update is only available, not once its download is known`() = runBlocking<Unit> {
        release("setup-203.msi", 203)
        assertEquals(203L, available().versionCode)
        release("setup-204.msi", 204)
        assertEquals(204L, downloaded().info.versionCode)

        release("setup-205.msi", 205)
        // Clears the recorded requests, so received(LATEST) shows only what the next check sends.
        StandIns.clearReceived()
        // With 204 already downloaded, checkNow reports it again and does not ask the feed, so the
        // published 205 goes unseen.
        assertEquals(204L, available().versionCode)
        assertEquals("[]", StandIns.received(LATEST))
    }

    @Test
    fun `a failed check is kept apart from up to date and keeps the known update`() = runBlocking<Unit> {
        release("setup-206.msi", 206)
        val info = available()
        // A 500 from the feed gives Unreachable rather than UpToDate, and the Available state for
        // 206 stays.
        StandIns.status(LATEST, 500)
        assertEquals(DesktopCheckResult.Unreachable, WindowsUpdater.checkNow())
        assertEquals(DesktopUpdateState.Available(info), WindowsUpdater.state.value)

        StandIns.status(LATEST, null)
        // Build 99 is below the app's 100, so the feed has nothing newer and the known update is
        // dropped.
        release("setup-99.msi", 99)
        assertEquals(DesktopCheckResult.UpToDate, WindowsUpdater.checkNow())
        assertEquals(DesktopUpdateState.None, WindowsUpdater.state.value)
    }

    @Test
    fun `a wrong SHA-256 gives Corrupt, a network failure or a bad link Network, and a failed download can start again`() = runBlocking<Unit> {
        // An advertised hash that differs from the file's gives Corrupt once the download ends.
        release("setup-207.msi", 207, sha256 = "0".repeat(64))
        val info = available()
        WindowsUpdater.download()
        assertEquals(DesktopUpdateState.Failed(info, Reason.Corrupt), awaitSettled())

        freshLaunch()
        release("setup-208.msi", 208)
        val good = available()
        // A 500 on the installer path fails the download with Network; after clearing it, download
        // starts again from Failed and reaches Ready.
        StandIns.status("/api/downloads/installer/setup-208.msi", 500)
        WindowsUpdater.download()
        assertEquals(DesktopUpdateState.Failed(good, Reason.Network), awaitSettled())
        StandIns.status("/api/downloads/installer/setup-208.msi", null)
        WindowsUpdater.download()
        assertIs<DesktopUpdateState.Ready>(awaitSettled())

        freshLaunch()
        // The url lacks the colon after http, so the link cannot be used and fails with Network,
        // as a server error does.
        release("setup-210.msi", 210, url = "http//127.0.0.1/setup-210.msi")
        val badLink = available()
        WindowsUpdater.download()
        assertEquals(DesktopUpdateState.Failed(badLink, Reason.Network), awaitSettled())
    }

    @Test
    fun `install checks the file again - a changed file is Corrupt, a missing one can be downloaded again`() = runBlocking<Unit> {
        release("setup-209.msi", 209)
        val changed = downloaded()
        // Appending one byte after Ready makes the second hash check in install fail.
        changed.file.appendBytes(byteArrayOf(1))
        assertFalse(WindowsUpdater.install())
        assertEquals(DesktopUpdateState.Failed(changed.info, Reason.Corrupt), WindowsUpdater.state.value)

        WindowsUpdater.download()
        val ready = assertIs<DesktopUpdateState.Ready>(awaitSettled())
        // With the file deleted, install returns the state to Available, so download can be called
        // again.
        ready.file.delete()
        assertFalse(WindowsUpdater.install())
        assertEquals(DesktopUpdateState.Available(ready.info), WindowsUpdater.state.value)
    }

    @Test
    fun `the windows changelog is loaded, entries without a version or changes dropped, bad JSON a failure`() = runBlocking<Unit> {
        // The platform selects the request path; the check below expects
        // /api/app/windows/changelog.
        Changelog.platform = "windows"
        // Of the four entries, 2.0 keeps only its non-blank change and the "null" date of 1.9
        // becomes null. 1.8 has no changes and the last entry has no version, so both are dropped.
        StandIns.post(CHANGELOG_CONTROL, """{"entries":[{"version":"2.0","date":"2025-03-01","changes":["Faster connect"," "]},
            {"version":"1.9","date":"null","changes":["Fix"]},{"version":"1.8","changes":[]},{"changes":["orphan"]}]}""")
        StandIns.clearReceived()
        assertEquals(
            listOf(ChangelogEntry("2.0", "2025-03-01", listOf("Faster connect")), ChangelogEntry("1.9", null, listOf("Fix"))),
            Changelog.load().getOrThrow(),
        )
        assertTrue(StandIns.received("/api/app/windows/changelog").contains("GET"))

        // A truncated body gives a failed Result rather than a thrown exception.
        StandIns.post(CHANGELOG_CONTROL, """{"entries":[""")
        assertTrue(Changelog.load().isFailure)
    }

    companion object {
        private const val LATEST = "/api/app/windows/latest"
        private const val CHANGELOG_CONTROL = "/_standin/changelog"

        /** Leaves the stand-in with no newer release and an empty changelog for later tests. */
        @JvmStatic
        @AfterAll
        fun upToDate() {
            // A release of code 1 is below build 100, so later tests find no update.
            val old = File.createTempFile("setup-1", ".msi").apply { writeText("old") }
            StandIns.post("/_standin/release", """{"path":"${old.path}","version":"0.1","code":1}""")
            StandIns.post(CHANGELOG_CONTROL, """{"entries":[]}""")
        }
    }
}
