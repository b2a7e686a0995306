package com.example.vpnservice.vpn

import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import java.util.concurrent.TimeUnit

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
