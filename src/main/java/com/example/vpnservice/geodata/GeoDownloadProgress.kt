package com.example.vpnservice.geodata

/**
 * Прогресс скачивания данных маршрутизации: файл file, номер number из count.
 *
 * totalBytes может быть неизвестен.
 */
data class GeoDownloadProgress(
    val file: String,
    val number: Int,
    val count: Int,
    val downloadedBytes: Long,
    val totalBytes: Long?
) {
    /** Доля от 0 до 1, или null, когда размер неизвестен. */
    val fraction: Float?
        get() = totalBytes?.let { (downloadedBytes.toFloat() / it).coerceIn(0f, 1f) }
}
