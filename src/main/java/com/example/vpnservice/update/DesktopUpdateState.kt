package com.example.vpnservice.update

import java.io.File

/**
 * Lifecycle of the desktop self-update flow.
 */
sealed interface DesktopUpdateState {
    /** No update known. */
    data object None : DesktopUpdateState

    /** A newer release is advertised but not downloaded yet. */
    data class Available(val info: DesktopUpdateInfo) : DesktopUpdateState

    /** Downloading the installer right now. */
    data class Downloading(
        val info: DesktopUpdateInfo,
        val downloaded: Long,
        val total: Long,
    ) : DesktopUpdateState {
        /**
         * A total of zero or less gives 0 instead of dividing. The clamp keeps overshoot in range:
         * 150 of 100 bytes gives 1.0, and 30 of 120 gives 0.25.
         */
        val fraction: Float
            get() = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    /** Installer is downloaded and on disk. */
    data class Ready(
        val info: DesktopUpdateInfo,
        val file: File,
    ) : DesktopUpdateState

    /** The most recent download attempt failed. */
    data class Failed(val info: DesktopUpdateInfo, val reason: Reason) : DesktopUpdateState {
        enum class Reason {
            Network,

            Corrupt,

            NoInstaller,
        }
    }
}
