package com.example.vpnservice.ui

import com.example.vpnservice.ui.platform.decimalSeparator
import com.example.vpnservice.ui.platform.formatFixed
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.math.roundToLong
import kotlin.time.Instant

/** A sub-second part of a timestamp, e.g. the `.5` in `18:30:00.5`. */
private val FRACTION = Regex("""\.\d+""")

/** A zone suffix or offset at the end of a timestamp: `Z`, `+HH:MM`, `-HHMM`, ...  */
private val HAS_OFFSET = Regex("""(Z|[+-]\d{2}:?\d{2})$""")

/**
 * Renders an API timestamp as `16.02.2026 18:30`.
 *
 * A wall-clock time with no zone is taken as is; one with an offset suffix is parsed as an
 * absolute instant and shown in the device's zone.
 *
 * Bare `±HHMM` offsets (no colon) are widened to `±HH:MM` before parsing.
 *
 * Falls through to the raw string if it still can't be parsed.
 */
fun formatApiDateTime(raw: String?): String? {
    val value = raw?.trim()?.ifEmpty { null } ?: return null
    // Sub-seconds are never shown, so they are dropped. The space becomes 'T' so that `2026-02-16
    // 18:30:00` parses as ISO.
    val normalized = value.replace(FRACTION, "").replace(' ', 'T')
    return try {
        val time = if (HAS_OFFSET.containsMatchIn(normalized)) {
            // `2026-02-16T18:30:00+0300` becomes `2026-02-16T18:30:00+03:00`.
            val iso = normalized.replace(Regex("""([+-]\d{2})(\d{2})$"""), "$1:$2")
            Instant.parse(iso).toLocalDateTime(TimeZone.currentSystemDefault())
        } else {
            LocalDateTime.parse(normalized)
        }
        "${time.day.pad()}.${time.month.number.pad()}.${time.year} " +
            "${time.hour.pad()}:${time.minute.pad()}"
    } catch (_: IllegalArgumentException) {
        value
    }
}

/**
 * 7 becomes "07". Values of two or more digits are unchanged.
 */
private fun Int.pad() = toString().padStart(2, '0')

/**
 * Whole amounts render without decimals (`249.0` -> `"249"`), others with two decimals and the
 * platform decimal separator. A null amount renders as null.
 */
fun formatAmount(amount: Double?, currency: String?): String? {
    if (amount == null) return null
    val number = if (amount % 1.0 == 0.0) {
        amount.toLong().toString()
    } else {
        // The sign is kept apart because -0.5 gives 50 cents, and 50 / 100 is 0, which would lose
        // the minus. So -3.5 gives 350 and renders as "-3" + separator + "50".
        val cents = kotlin.math.abs((amount * 100).roundToLong())
        val sign = if (amount < 0) "-" else ""
        "$sign${cents / 100}${decimalSeparator}${(cents % 100).toInt().pad()}"
    }
    // Codes other than RUB, USD and EUR are shown as given.
    return if (currency.isNullOrBlank()) number else "$number ${currencySymbol(currency)}"
}

/**
 * Uppercasing lets a lowercase "rub" map to its symbol.
 */
private fun currencySymbol(currency: String) = when (currency.uppercase()) {
    "RUB" -> "₽"
    "USD" -> "$"
    "EUR" -> "€"
    else -> currency
}

/**
 * `18:30` for today, `16.02, 18:30` for this year, `01.02.2024, 09:00` otherwise.
 * The zone and "now" are passed in.
 */
fun formatShortDateTime(
    atMs: Long,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    val at = Instant.fromEpochMilliseconds(atMs).toLocalDateTime(timeZone)
    val now = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
    val time = "${at.hour.pad()}:${at.minute.pad()}"
    return when {
        // Days are compared as calendar dates in timeZone, not by elapsed milliseconds.
        at.date == now.date -> time
        at.year == now.year -> "${at.day.pad()}.${at.month.number.pad()}, $time"
        else -> "${at.day.pad()}.${at.month.number.pad()}.${at.year}, $time"
    }
}

/**
 * `16 февраля в 18:30`, with the year added when it differs from the current one.
 */
fun formatDayAndTime(
    atMs: Long,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    val at = Instant.fromEpochMilliseconds(atMs).toLocalDateTime(timeZone)
    val now = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
    val time = "${at.hour.pad()}:${at.minute.pad()}"
    val year = if (at.year == now.year) "" else " ${at.year}"
    // Months are numbered 1..12, hence the -1 index. The day is not zero-padded.
    return "${at.day} ${MONTHS_GENITIVE[at.month.number - 1]}$year в $time"
}

/**
 * Just the clock (`HH:MM`) for today, otherwise `дд.мм.гггг`.
 */
fun formatSameDayTime(
    atMs: Long,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    val at = Instant.fromEpochMilliseconds(atMs).toLocalDateTime(timeZone)
    val now = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
    return if (at.date == now.date) {
        "${at.hour.pad()}:${at.minute.pad()}"
    } else {
        "${at.day.pad()}.${at.month.number.pad()}.${at.year}"
    }
}

/** `28 июля 2026 г.` */
fun formatLongDate(atMs: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): String {
    val at = Instant.fromEpochMilliseconds(atMs).toLocalDateTime(timeZone)
    return "${at.day} ${MONTHS_GENITIVE[at.month.number - 1]} ${at.year} г."
}

/**
 * Relative phrasing: `<N> минут/часов назад` within a day, `Сегодня`/`Вчера`/`Позавчера` or
 * `<N> дней назад` by calendar days within a week, `дд мес гггг г.` beyond.
 */
fun formatTimeAgo(
    timeMs: Long,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    // A time ahead of now gets the same "назад" wording. Anything under a minute reads "0 минут
    // назад".
    val diff = kotlin.math.abs(nowMs - timeMs)
    val at = Instant.fromEpochMilliseconds(timeMs).toLocalDateTime(timeZone)
    return when {
        diff < HOUR_MS -> ago(diff / MINUTE_MS, "минуту", "минуты", "минут")
        diff < DAY_MS -> ago(diff / HOUR_MS, "час", "часа", "часов")
        diff < WEEK_MS -> {
            val now = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
            // This branch is reached only at 24 hours or more. From Mon 23:30 to Wed 00:30 is 25
            // hours, but 2 calendar days, so it shows "Позавчера".
            val days = kotlin.math.abs(at.date.daysUntil(now.date)).toLong()
            when (days) {
                0L -> "Сегодня"
                1L -> "Вчера"
                2L -> "Позавчера"
                else -> ago(days, "день", "дня", "дней")
            }
        }
        else -> "${at.day} ${MONTHS_SHORT[at.month.number - 1]} ${at.year} г."
    }
}

private fun ago(count: Long, one: String, few: String, many: String): String {
    val word = when {
        // Russian plurals: 1, 21 and 101 take one; 2–4 and 22 take few; 11–14 and 25 take many.
        count % 10 == 1L && count % 100 != 11L -> one
        count % 10 in 2..4 && count % 100 !in 12..14 -> few
        else -> many
    }
    return "$count $word назад"
}

/** Short form for a Mbps figure: one decimal below 100, a whole number from 100 on. */
fun formatMbps(mbps: Double): String =
    if (mbps < 100) formatFixed(mbps, 1, localized = true).removeSuffix("${decimalSeparator}0")
    else mbps.toLong().toString()

private const val MINUTE_MS = 60L * 1000L
private const val HOUR_MS = 60L * MINUTE_MS
private const val DAY_MS = 24L * HOUR_MS
private const val WEEK_MS = 7L * DAY_MS

private val MONTHS_GENITIVE = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

private val MONTHS_SHORT = listOf(
    "янв.", "февр.", "мар.", "апр.", "мая", "июн.",
    "июл.", "авг.", "сент.", "окт.", "нояб.", "дек.",
)
