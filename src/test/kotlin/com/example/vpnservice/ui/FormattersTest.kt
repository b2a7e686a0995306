/*
 * Pins down the text of the UI formatters: API timestamps, money amounts, short and long dates,
 * Russian "time ago" phrases and speeds. Times are built from ISO strings in UTC and passed with
 * an explicit zone, so results don't depend on the machine. The API case is the exception: it uses
 * the JVM default zone and restores it afterwards. Decimal parts are expected with the platform's
 * decimalSeparator.
 */
package com.example.vpnservice.ui

import com.example.vpnservice.ui.platform.decimalSeparator
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.datetime.TimeZone

class FormattersTest {
    private val utc = TimeZone.UTC
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilliseconds()
    private val at = ms("2026-02-16T18:30:00Z")
    private val sep = decimalSeparator

    @Test
    fun `API timestamps with and without offsets`() {
        val saved = java.util.TimeZone.getDefault()
        // formatApiDateTime reads the JVM default zone, so it is set to Moscow, three hours ahead
        // of UTC, and restored in finally so later tests are unaffected.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Moscow"))
        try {
            // A timestamp without an offset is trimmed and shown as local wall time, with seconds
            // and fractions dropped.
            assertEquals("16.02.2026 18:30", formatApiDateTime(" 2026-02-16 18:30:59.123 "))
            assertEquals("16.02.2026 18:30", formatApiDateTime("2026-02-16T15:30:00Z"))
            // An offset of -0500 puts 17:30 at 22:30 UTC, which is 01:30 the next day in Moscow.
            assertEquals("17.02.2026 01:30", formatApiDateTime("2026-02-16T17:30:00-0500"))
            assertEquals("16.02.2026 18:30", formatApiDateTime("2026-02-16T18:30:00.5+03:00"))
            // Text that doesn't parse comes back as it was given; blank text or null gives null.
            assertEquals("soon", formatApiDateTime("soon"))
            assertNull(formatApiDateTime("  "))
            assertNull(formatApiDateTime(null))
        } finally {
            java.util.TimeZone.setDefault(saved)
        }
    }

    @Test
    fun `amounts and currencies`() {
        // Currency codes match in any case. A whole amount has no decimals and others keep two,
        // and an unknown code is appended as written.
        assertEquals("249 ₽", formatAmount(249.0, "rub"))
        assertEquals("3${sep}50 $", formatAmount(3.5, "USD"))
        assertEquals("-0${sep}50 €", formatAmount(-0.5, "EUR"))
        assertEquals("1${sep}99 KZT", formatAmount(1.99, "KZT"))
        // A blank currency gives the bare number.
        assertEquals("10", formatAmount(10.0, " "))
        assertNull(formatAmount(null, "RUB"))
    }

    @Test
    fun `short, day, same-day and long forms`() {
        // The form depends on now: the same day gives the time only, another day in the same year
        // adds day and month, and another year adds the year.
        assertEquals("18:30", formatShortDateTime(at, ms("2026-02-16T23:59:00Z"), utc))
        assertEquals("16.02, 18:30", formatShortDateTime(at, ms("2026-02-17T00:01:00Z"), utc))
        assertEquals("16.02.2026, 18:30", formatShortDateTime(at, ms("2027-01-01T00:00:00Z"), utc))
        // Days are calendar days in the given zone: 22:30 UTC is already the 17th in Moscow.
        val late = ms("2026-02-16T22:30:00Z")
        val moscow = TimeZone.of("Europe/Moscow")
        assertEquals("01:30", formatShortDateTime(late, ms("2026-02-17T08:00:00Z"), moscow))
        assertEquals("16 февраля в 18:30", formatDayAndTime(at, ms("2026-12-31T00:00:00Z"), utc))
        assertEquals("16 февраля 2026 в 18:30", formatDayAndTime(at, ms("2027-01-01T00:00:00Z"), utc))
        // formatSameDayTime shows the time only on the same calendar day and the date otherwise.
        assertEquals("18:30", formatSameDayTime(at, at + 60_000, utc))
        assertEquals("16.02.2026", formatSameDayTime(at, ms("2026-02-17T01:00:00Z"), utc))
        assertEquals("1 января 2027 г.", formatLongDate(ms("2027-01-01T00:00:00Z"), utc))
    }

    @Test
    fun `time ago with Russian plurals and calendar days`() {
        val min = 60_000L
        val hour = 60 * min
        fun ago(diff: Long) = formatTimeAgo(at - diff, at, utc)
        // Minutes are floored, so just under one minute reads as zero minutes.
        assertEquals("0 минут назад", ago(59_999))
        assertEquals("1 минуту назад", ago(min))
        assertEquals("2 минуты назад", ago(2 * min))
        assertEquals("11 минут назад", ago(11 * min))
        assertEquals("14 минут назад", ago(14 * min))
        // The Russian plural form follows the last digits. 1 and 21 take one form, 2 to 4 and 22
        // another, and 11 to 14 and the rest a third.
        assertEquals("21 минуту назад", ago(21 * min))
        assertEquals("22 минуты назад", ago(22 * min))
        assertEquals("59 минут назад", ago(59 * min))
        assertEquals("1 час назад", ago(hour))
        assertEquals("12 часов назад", ago(12 * hour))
        assertEquals("21 час назад", ago(21 * hour))
        assertEquals("23 часа назад", ago(23 * hour))
        // A time three minutes in the future reads the same as three minutes ago.
        assertEquals("3 минуты назад", formatTimeAgo(at + 3 * min, at, utc))
        // From a day on, calendar days count: Mon 23:30 to Wed 00:30 is 25 h but two days.
        assertEquals("Позавчера", formatTimeAgo(ms("2026-02-16T23:30:00Z"), ms("2026-02-18T00:30:00Z"), utc))
        assertEquals("Вчера", ago(24 * hour))
        assertEquals("3 дня назад", ago(3 * 24 * hour))
        assertEquals("6 дней назад", ago(6 * 24 * hour))
        // From seven days on, the phrase gives way to a short date.
        assertEquals("9 февр. 2026 г.", ago(7 * 24 * hour))
    }

    @Test
    fun `Mbps keeps one decimal below 100 and drops a trailing zero`() {
        // 12.34 rounds to 12.3, and 12.04 rounds to 12.0, whose trailing zero is dropped. 99.96
        // rounds up to 100. From 100 up the fraction is dropped, so 150.9 gives 150.
        assertEquals("12${sep}3", formatMbps(12.34))
        assertEquals("12", formatMbps(12.04))
        assertEquals("0", formatMbps(0.0))
        assertEquals("100", formatMbps(99.96))
        assertEquals("150", formatMbps(150.9))
    }
}
