/*
 * Provides JVM implementations of the shared platform helpers. These cover file-backed settings
 * and string sets, logging to stdout and WindowsLogs, monotonic time, Russian country names, and
 * decimal formatting that can follow the locale.
 */
package com.example.vpnservice.ui.platform

import com.example.vpnservice.data.FileSettings
import com.example.vpnservice.vpn.WindowsLogs
import com.russhwolf.settings.Settings
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Наборы строк, сериализованные одной строкой с разделителем `\n`. */
fun platformStringSets(name: String): StringSets = object : StringSets {
    private val store = FileSettings.Factory.create(name)
    // An empty stored string reads back as an empty set, instead of a set holding one empty
    // element.
    override fun get(key: String): Set<String>? = store.getStringOrNull(key)?.let { saved ->
        if (saved.isEmpty()) emptySet() else saved.split('\n').toSet()
    }
    override fun put(key: String, value: Set<String>) {
        store.putString(key, value.joinToString("\n"))
    }
}

/** Монотонное время в миллисекундах — для интервалов. Через `nanoTime`,
 *  а не стенные часы: те скачут, когда время переводят. */
fun elapsedRealtimeMs(): Long = System.nanoTime() / 1_000_000

private val RUSSIAN = Locale("ru")

fun logInfo(tag: String, message: String) {
    println("$tag: $message")
    WindowsLogs.app(tag, message)
}

fun systemCountryNameRu(code: String): String? {
    val name = Locale("", code).getDisplayCountry(RUSSIAN)
    // Returns null when the JVM has no name for the code, that is, when the result is blank or
    // just echoes the code back.
    return name.takeUnless { it.isBlank() || it.equals(code, ignoreCase = true) }
}

fun getDecimalSeparator(): Char = DecimalFormatSymbols.getInstance().decimalSeparator

fun formatFixed(value: Double, decimals: Int, localized: Boolean): String {
    // If localized is false, the ROOT symbols always give '.' as the decimal separator.
    val symbols = if (localized) DecimalFormatSymbols.getInstance() else DecimalFormatSymbols.getInstance(Locale.ROOT)
    val pattern = if (decimals > 0) "0." + "0".repeat(decimals) else "0"
    // With decimals=1 the pattern is "0.0", so 1.25 formats as "1.3". With decimals=0 the pattern
    // is "0", so 2.5 formats as "3".
    return DecimalFormat(pattern, symbols).apply { roundingMode = RoundingMode.HALF_UP }.format(value)
}

fun desktopSettingsFactory(): Settings.Factory = FileSettings.Factory

@get:JvmName("decimalSeparatorChar") val decimalSeparator: Char get() = getDecimalSeparator()
