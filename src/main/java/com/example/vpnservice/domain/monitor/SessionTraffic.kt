package com.example.vpnservice.domain.monitor

/**
 * Bytes moved in this session, summed over the core's counters. The last totals seen are kept so
 * that each sample adds only what is new.
 */
data class SessionTraffic(
    val downloadBytes: Long = 0,
    val uploadBytes: Long = 0,
    val lastDownloadTotal: Long = 0,
    val lastUploadTotal: Long = 0,
) {
    /** Folds in the core's current totals. */
    fun next(downloadTotal: Long, uploadTotal: Long) = SessionTraffic(
        downloadBytes = downloadBytes + added(downloadTotal, lastDownloadTotal),
        uploadBytes = uploadBytes + added(uploadTotal, lastUploadTotal),
        lastDownloadTotal = downloadTotal,
        lastUploadTotal = uploadTotal,
    )

    // A total below the last one means the core's counter restarted, so all of it is new.
    private fun added(total: Long, last: Long) = if (total < last) total else total - last
}
