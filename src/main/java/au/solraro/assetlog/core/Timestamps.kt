/*
 * Converts instants and dates to and from ISO-8601 text; format always emits UTC at millisecond
 * precision, while parsing and date handling defer to the library.
 */
package au.solraro.assetlog.core

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Canonical text encoding for timestamps and dates.
 */
@OptIn(ExperimentalTime::class)
object Timestamps {
    /** Encodes an instant as ISO-8601 UTC, fixed ms precision: `YYYY-MM-DDTHH:MM:SS.mmmZ`. */
    fun format(instant: Instant): String {
        // Converting to whole milliseconds drops finer digits before any field is derived.
        val millis = instant.toEpochMilliseconds()
        val t = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC)
        // Unlike %, mod stays in 0..999 for pre-1970 values, so -1 ms yields 999 alongside
        // 23:59:59.
        val ms = millis.mod(1000L)
        return buildString {
            append(t.year.toString().padStart(4, '0')).append('-')
            // The month ordinal is zero-based, so adding one gives 01 through 12.
            append((t.month.ordinal + 1).toString().padStart(2, '0')).append('-')
            append(t.day.toString().padStart(2, '0')).append('T')
            append(t.hour.toString().padStart(2, '0')).append(':')
            append(t.minute.toString().padStart(2, '0')).append(':')
            append(t.second.toString().padStart(2, '0')).append('.')
            append(ms.toString().padStart(3, '0')).append('Z')
        }
    }

    fun parse(text: String): Instant = Instant.parse(text)

    fun formatDate(date: LocalDate): String = date.toString()

    fun parseDate(text: String): LocalDate = LocalDate.parse(text)
}
