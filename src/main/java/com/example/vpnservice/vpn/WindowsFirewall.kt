package com.example.vpnservice.vpn

import com.example.vpnservice.ui.platform.AppSettings
import com.example.vpnservice.ui.platform.logInfo
import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val SEE_MASK_NOCLOSEPROCESS = 0x40
private const val ERROR_CANCELLED = 1223

/** Run the core binary elevated with [parameters] and wait up to 90 s for it to finish, reporting
 *  whether it exited with code 0. A decline of the UAC prompt is mapped to [FixResult.Declined]. */
fun runCoreElevated(parameters: String): WindowsFirewall.FixResult {
    val core = WindowsCore.executable
    if (!core.isFile) return WindowsFirewall.FixResult.Failed
    val info =
        ShellAPI.SHELLEXECUTEINFO().apply {
            // Without this flag hProcess is not filled in, leaving nothing to wait on or read an
            // exit code from.
            fMask = SEE_MASK_NOCLOSEPROCESS
            lpVerb = "runas" // triggers the elevation (UAC) prompt
            lpFile = core.absolutePath
            lpParameters = parameters
            lpDirectory = core.parentFile.absolutePath
            nShow = WinUser.SW_HIDE
        }
    if (!Shell32.INSTANCE.ShellExecuteEx(info)) {
        // ERROR_CANCELLED is the last error set when the user declines the UAC prompt.
        return if (Native.getLastError() == ERROR_CANCELLED) {
            WindowsFirewall.FixResult.Declined
        } else {
            WindowsFirewall.FixResult.Failed
        }
    }
    val process = info.hProcess ?: return WindowsFirewall.FixResult.Failed
    return try {
        // The wait result is ignored: a process still running after 90 s reports STILL_ACTIVE
        // (259), and a failed exit-code query leaves -1, so both count as Failed.
        Kernel32.INSTANCE.WaitForSingleObject(process, TimeUnit.SECONDS.toMillis(90).toInt())
        val exit = IntByReference(-1)
        Kernel32.INSTANCE.GetExitCodeProcess(process, exit)
        if (exit.value == 0) WindowsFirewall.FixResult.Fixed else WindowsFirewall.FixResult.Failed
    } finally {
        Kernel32.INSTANCE.CloseHandle(process)
    }
}

/**
 * Checks whether Windows Firewall rules or profile policies keep SpeedFix,
 * its core or sing-box from reaching the network, and asks for allow rules
 * when they do.
 */
object WindowsFirewall {

    /** What [check] found. */
    data class Report(
        /** Whether the firewall is on in at least one profile. */
        val enabled: Boolean,
        /** Titles of the enabled profiles that block outbound traffic by default. */
        val outboundBlockedIn: List<String>,
        val programs: List<Program>,
        val products: List<SecurityProduct>,
    ) {
        /** Programs with an outbound Block rule, or without an outbound Allow rule where outbound is blocked by default. */
        val blocking: List<Program>
            get() = programs.filter {
                // If public is blocking, a program with no Block rule but no public Allow rule is
                // still listed.
                it.blockedOut || (outboundBlockedIn.isNotEmpty() && !it.allowedOut)
            }

        /** Something blocks a program in either direction while the firewall is on. */
        val needsFix: Boolean
            get() = enabled && (blocking.isNotEmpty() || programs.any { it.blockedIn })

        /**
         * Changes whenever the findings change, so the user is asked again
         * only when something is different.
         */
        val signature: String
            get() = programs.joinToString(";") {
                "${it.path.lowercase()}:${it.blockedOut}:${it.blockedIn}:${it.allowedOut}"
            } + "|" + outboundBlockedIn.joinToString(",")
    }

    data class Program(
        val label: String,
        val path: String,
        /** An outbound Block rule for this exact app. */
        val blockedOut: Boolean,
        /** An inbound Block rule for this app. */
        val blockedIn: Boolean,
        /** An outbound Allow rule for this exact app in every outbound-blocking profile. */
        val allowedOut: Boolean,
    )

    /**
     * firewall marks the FirewallProduct entry, and on comes from bits 12-15 of productState.
     */
    data class SecurityProduct(val name: String, val firewall: Boolean, val on: Boolean)

    /** The executables a working tunnel needs network access for, as label to path. */
    fun programs(): List<Pair<String, String>> = listOfNotNull(
        ProcessHandle.current().info().command().orElse(null)
            ?.takeIf { !File(it).name.equals("java.exe", true) &&
                !File(it).name.equals("javaw.exe", true) }
            ?.let { "SpeedFix" to it },
        runCatching { WindowsCore.executable.canonicalPath }.getOrNull()
            ?.let { "Ядро SpeedFix" to it },
        // sing-box next to the core, if it is there.
        runCatching {
            // If sing-box.exe is absent or the path cannot be resolved, the entry is null and
            // listOfNotNull drops it.
            File(WindowsCore.executable.parentFile, "sing-box.exe").takeIf { it.isFile }?.canonicalPath
        }.getOrNull()?.let { "sing-box" to it },
    )

    /** True when running as the installed SpeedFix.exe rather than from a JVM. */
    fun installed(): Boolean = programs().any { (_, path) ->
        path.endsWith("SpeedFix.exe", true)
    }

    /** Reads the firewall rules from both stores and the three profile policies. */
    fun check(): Report {
        val rules = readRules()
        val profiles = readProfiles()
        val enabled = profiles.any { it.enabled }
        // Disabled profiles are never counted as blocking, whatever their default outbound action
        // is.
        val outboundBlocked = profiles.filter { it.enabled && it.outboundBlocked }
        val programs = programs().map { (label, path) ->
            // A rule without profiles applies to all of them.
            fun Rule.covers(profile: String) = this.profiles.isEmpty() || profile in this.profiles
            val relevant = rules.filter { it.active && it.app != null && samePath(it.app, path) }
            Program(
                label = label,
                path = path,
                blockedOut = relevant.any { it.block && it.out },
                blockedIn = relevant.any { it.block && !it.out },
                // Allowing outbound in one profile does not help when the
                // network is classified as, say, a public one.
                allowedOut = outboundBlocked.all { profile ->
                    relevant.any { !it.block && it.out && it.covers(profile.key) }
                },
            )
        }
        // securityProducts returns an empty list on any failure, so it never fails the check.
        return Report(
            enabled,
            outboundBlocked.map { it.title },
            programs,
            securityProducts(),
        )
    }

    /** Checks in the background and asks for a fix when something blocks the tunnel. */
    fun checkOnStart() {
        // Builds run from a JVM are never checked, because installed() is true only when some path
        // ends with SpeedFix.exe.
        if (!WindowsFirewall.installed()) return
        scope.launch {
            // A failed read is only logged. Nothing is stored and nobody is asked.
            val report = runCatching { WindowsFirewall.check() }
                .getOrElse { error ->
                    logInfo("WindowsFirewall", "could not read the rules: ${error.message}")
                    return@launch
                }
            // Only outbound blocking prompts a fix. A report whose only finding is an inbound
            // Block rule has needsFix true but an empty blocking list, so it returns here.
            if (!report.needsFix || report.blocking.isEmpty()) return@launch
            // Do not ask again while nothing changed.
            val stored = AppSettings.named(PREFS)
            // The signature is stored before fix runs. A declined or failed fix is therefore not
            // asked about again until the findings change.
            if (stored.getStringOrNull(KEY_ASKED) == report.signature) return@launch
            stored.putString(KEY_ASKED, report.signature)
            logInfo("WindowsFirewall", "blocked: ${report.blocking.joinToString { it.path }}; asking to fix")
            WindowsFirewall.fix()
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. IO suits the registry
     * reads and the elevated run.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    private val fixing = Mutex()

    enum class FixResult { Fixed, Declined, Failed }

    /**
     * Asks the tunnel to add allow rules for every program in [programs];
     * when it cannot be asked, runs the core elevated instead.
     */
    suspend fun fix(): FixResult = fixing.withLock {
        // The fixing lock is held for the whole attempt, so overlapping calls run one at a time.
        withContext(Dispatchers.IO) {
            val executables = programs().map { it.second }
            // A null result means the tunnel could not be asked, and only then does the core run
            // elevated. true maps to Fixed and false to Failed.
            WindowsTun.fixFirewall(executables)
                ?.let { done -> if (done) FixResult.Fixed else FixResult.Failed }
                ?: runElevated(executables)
        }.also { logInfo("WindowsFirewall", "fix: $it") }
    }

    /** Runs the core elevated with -firewall and the quoted paths. */
    private fun runElevated(executables: List<String>): FixResult =
        runCoreElevated("-firewall ${executables.joinToString(" ") { "\"$it\"" }}")

    /** One stored firewall rule. */
    private class Rule(
        val active: Boolean,
        val block: Boolean,
        val out: Boolean,
        val app: String?,
        /** Lower-case words: "public", "private", "domain". */
        val profiles: Set<String>,
    )

    /** Every rule from the local store and the policy store. */
    private fun readRules(): List<Rule> {
        val out = ArrayList<Rule>()
        for (key in listOf(RULES_KEY, POLICY_RULES_KEY)) {
            // A missing or unreadable key adds no rules instead of failing the check.
            val values = runCatching {
                Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, key)
            }.getOrDefault(emptyMap())
            for (value in values.values) {
                // A key may contain values that are not strings.
                val text = value as? String ?: continue
                val rule = parseRule(text) ?: continue
                out.add(rule)
            }
        }
        return out
    }

    /** A stored rule looks like: <version>|Action=Block|Active=TRUE|Dir=Out|App=C:\...\core.exe| */
    private fun parseRule(text: String): Rule? {
        // The first field is the version and is dropped. Pieces without a name before '=' are
        // dropped too, including the empty one after the trailing '|'. "v|Action=Block|Dir=Out|"
        // gives [Action=Block, Dir=Out].
        val fields = text.split('|').drop(1).mapNotNull {
            val eq = it.indexOf('=')
            if (eq <= 0) null else it.substring(0, eq) to it.substring(eq + 1)
        }
        fun field(name: String) = fields.firstOrNull { it.first.equals(name, true) }?.second
        // A rule without an Action is ignored. A missing Active or Dir compares as not equal, so
        // that rule counts as inactive or inbound.
        val action = field("Action") ?: return null
        return Rule(
            active = field("Active").equals("TRUE", true),
            block = action.equals("Block", true),
            out = field("Dir").equals("Out", true),
            app = field("App"),
            profiles = fields.filter { it.first.equals("Profile", true) }
                .map { it.second.lowercase() }.toSet(),
        )
    }

    private class Profile(val key: String, val title: String, val enabled: Boolean, val outboundBlocked: Boolean)

    /** Each profile has its own switch and its own default action for outbound traffic. */
    private fun readProfiles(): List<Profile> = listOf(
        Triple("StandardProfile", "private", "частная сеть"),
        Triple("PublicProfile", "public", "общедоступная сеть"),
        Triple("DomainProfile", "domain", "сеть домена"),
    ).map { (key, name, title) ->
        Profile(
            name,
            title,
            (readSetting(key, "EnableFirewall") ?: 1) != 0,
            (readSetting(key, "DefaultOutboundAction") ?: 0) == 1,
        )
    }

    private fun readSetting(profile: String, value: String): Int? {
        // The policy value is read first, the local one after it.
        for (root in listOf("$POLICY_KEY\\$profile", "$PROFILES_KEY\\$profile")) {
            // The first store that has the value wins, so policy overrides the local setting.
            readInt(root, value)?.let { return it }
        }
        return null
    }

    /**
     * Access errors or a value of another type give null, so the caller tries the next store or
     * falls back to its default.
     */
    private fun readInt(key: String, value: String): Int? = runCatching {
        if (!Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, key, value)) null
        else Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, key, value)
    }.getOrNull()

    /** %ProgramFiles% in a rule has to be unfolded before it means the path we know. */
    private fun samePath(ruleApp: String, path: String): Boolean {
        // Variable names match case-insensitively, and unknown ones are left as written. With
        // ProgramFiles set to C:\Program Files, "%ProgramFiles%\X\a.exe" becomes "C:\Program
        // Files\X\a.exe".
        val expanded = Regex("%([^%]+)%").replace(ruleApp) { match ->
            System.getenv().entries
                .firstOrNull { it.key.equals(match.groupValues[1], ignoreCase = true) }
                ?.value ?: match.value
        }
        if (expanded.equals(path, true)) return true
        // Compare the canonical forms too.
        return runCatching {
            // canonicalPath can throw on a malformed rule path; that counts as no match.
            File(expanded).canonicalPath.equals(File(path).canonicalPath, true)
        }.getOrDefault(false)
    }

    /**
     * Third-party antivirus and firewall products registered in
     * SecurityCenter2, read through PowerShell; Defender is left out.
     * One entry per name, preferring the firewall entry.
     */
    private fun securityProducts(): List<SecurityProduct> = runCatching {
        val query = "[Console]::OutputEncoding=[Text.Encoding]::UTF8;" +
            "foreach(\$c in 'AntiVirusProduct','FirewallProduct'){" +
            "Get-CimInstance -Namespace root/SecurityCenter2 -ClassName \$c -ErrorAction SilentlyContinue|" +
            "%{ \"\$c|\$(\$_.productState)|\$(\$_.displayName)\" }}"

        val process = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", query)
            .redirectErrorStream(true)
            .start()
        // Closing stdin keeps PowerShell from waiting for input that never comes.
        process.outputStream.close()
        val lines = process.inputStream.bufferedReader(Charsets.UTF_8).readLines()
        // All output has been read before the wait, so the pipe cannot fill up and stall the
        // process.
        if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroyForcibly()
        lines.mapNotNull { line ->
            val parts = line.trim().split('|', limit = 3)
            if (parts.size != 3) return@mapNotNull null
            val name = parts[2].trim()
            if (name.isEmpty()) return@mapNotNull null
            // Bits 12-15 of productState: 1 means the product is on.
            val state = parts[1].toIntOrNull() ?: 0
            SecurityProduct(
                name = name,
                firewall = parts[0] == "FirewallProduct",
                on = (state shr 12 and 0xF) == 1,
            )
        }.filterNot { it.name.contains("Windows Defender", true) ||
            it.name.contains("Microsoft Defender", true) }
            .groupBy { it.name }
            .map { (_, group) -> group.firstOrNull { it.firewall } ?: group.first() }
    }.getOrDefault(emptyList())

    private const val PREFS = "windows_settings"
    private const val KEY_ASKED = "firewall_asked"

    private const val PROFILES_KEY =
        "SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy"
    private const val RULES_KEY =
        "SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\FirewallRules"
    private const val POLICY_KEY = "SOFTWARE\\Policies\\Microsoft\\WindowsFirewall"
    private const val POLICY_RULES_KEY = "$POLICY_KEY\\FirewallRules"
}
