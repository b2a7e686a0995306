package com.example.vpnservice.data.mobile

import com.example.vpnservice.data.FileSettings
import com.russhwolf.settings.Settings
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.net.InetAddress

/**
 * What the device headers and the hello say about this machine: read from the Windows registry
 * where it runs, from what the JVM reports elsewhere. None of these functions throws.
 */
private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

private const val NT_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion"

/** A value under HKLM, or null off Windows or when it is missing. */
private fun machineValue(key: String, name: String): Any? =
    if (!isWindows) null else runCatching { Advapi32Util.registryGetValue(WinReg.HKEY_LOCAL_MACHINE, key, name) }.getOrNull()

private fun buildNumber(): Int? = machineValue(NT_KEY, "CurrentBuildNumber")?.toString()?.toIntOrNull()

/** The device's own store: HWID, reported session, hello time and version. */
fun createDeviceSettings(): Settings = FileSettings.Factory.create("device")

/** MachineGuid on Windows; elsewhere what the JVM reports of the machine. */
fun windowsHwidSource(): String =
    machineValue("SOFTWARE\\Microsoft\\Cryptography", "MachineGuid")?.toString()?.takeIf { it.isNotBlank() }
        ?: listOf("os.name", "os.arch", "user.name").joinToString("|") { System.getProperty(it).orEmpty() } +
            "|" + windowsComputerName()

fun windowsComputerName(): String =
    System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
        ?: "PC"

fun windowsOsName(): String = if (isWindows) "Windows" else System.getProperty("os.name").orEmpty().ifBlank { "unknown" }

/** "10.0.22631" on Windows (the JVM's os.version lacks the build); elsewhere os.version. */
fun windowsOsVersion(): String {
    val major = machineValue(NT_KEY, "CurrentMajorVersionNumber") as? Int
    val minor = machineValue(NT_KEY, "CurrentMinorVersionNumber") as? Int
    val build = buildNumber()
    return if (major != null && minor != null && build != null) "$major.$minor.$build"
    else System.getProperty("os.version").orEmpty().ifBlank { "unknown" }
}

/**
 * The release as users know it, e.g. "11 24H2": 11 from build 22000 on, with DisplayVersion
 * (ReleaseId on older builds). Elsewhere the JVM's os.name minus "Windows" and os.version.
 */
fun windowsReleaseName(): String {
    val build = buildNumber()
        ?: return "${System.getProperty("os.name").orEmpty().removePrefix("Windows").trim()} ${System.getProperty("os.version").orEmpty()}".trim()
    val release = (machineValue(NT_KEY, "DisplayVersion") ?: machineValue(NT_KEY, "ReleaseId"))?.toString()
    return listOfNotNull(if (build >= 22000) "11" else "10", release).joinToString(" ")
}
