/*
 * Builds Swedish-time calendars and formatted strings from instants. It truncates a Date to the
 * start of its hour in Europe/Stockholm and can step one hour ahead. It also converts between Date
 * and a UTC ISO-8601 text form, and formats an hour range and day/month for display. Every
 * formatter is created inside its call, so no instance is shared.
 */
package com.norranor.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val swedishTimeZone: TimeZone = TimeZone.getTimeZone(DateUtils.TIME_ZONE_ID)
private val utcTimeZone: TimeZone = TimeZone.getTimeZone("UTC")
private const val HOUR_PATTERN = "HH"
private const val DATE_PATTERN = "dd/MM"
/**
 * The trailing 'Z' is a quoted literal, not a zone field, so formatUTC and parseUTC must set the
 * formatter's zone to UTC themselves.
 */
private const val ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
private val swedishLocale: Locale = Locale.forLanguageTag("sv")
object DateUtils {

    const val TIME_ZONE_ID = "Europe/Stockholm"

    // The hour is read in Stockholm time and only minutes, seconds and milliseconds are cleared,
    // so 14:37:12.500 Swedish time becomes 14:00:00.000 on that day.
    fun currentWholeHourSwedishTimeZone(date: Date): Calendar {
        val calendar = Calendar.getInstance(swedishTimeZone)
        calendar.time = date

        return swedishTimeZone(calendar.get(Calendar.HOUR_OF_DAY), date = date)
    }


    // Calendar.add rolls the day forward, so 23:15 gives 00:00 on the next day.
    fun nextWholeHourSwedishTimeZone(date: Date): Calendar =
        currentWholeHourSwedishTimeZone(date).apply {
            add(Calendar.HOUR_OF_DAY, 1)
        }


    fun swedishTimeZone(date: Date): Calendar =
        Calendar.getInstance(swedishTimeZone)
            .apply { time = date }

    fun formatUTC(date: Date): String {
        val simpleDateFormat = SimpleDateFormat(ISO_DATE_PATTERN, swedishLocale)
        simpleDateFormat.timeZone = utcTimeZone
        return simpleDateFormat.format(date)
    }

    fun parseUTC(date: String): Date {
        val simpleDateFormat = SimpleDateFormat(ISO_DATE_PATTERN, swedishLocale)
        simpleDateFormat.timeZone = utcTimeZone
        // SimpleDateFormat.parse throws ParseException when the text does not match the pattern.
        return simpleDateFormat.parse(date)!!
    }

    // The result is the current hour and the next hour as two-digit Swedish hours: 14:37 gives
    // "14-15", and 23:10 gives "23-00".
    fun formatHours(date: Date) :String {

        val startDate = currentWholeHourSwedishTimeZone(date).time
        val endDate = nextWholeHourSwedishTimeZone(date).time

        val simpleDateFormat = SimpleDateFormat(HOUR_PATTERN, swedishLocale)
        simpleDateFormat.timeZone = swedishTimeZone

        return "${simpleDateFormat.format(startDate)}-${simpleDateFormat.format(endDate)}"
    }

    fun formatDate(date: Date) : String {
        val simpleDateFormat = SimpleDateFormat(DATE_PATTERN, swedishLocale)
        simpleDateFormat.timeZone = swedishTimeZone
        return simpleDateFormat.format(date)
    }

    // Calendar on the given day in Swedish time, set to the given time of day with zero milliseconds
    private fun swedishTimeZone(
        hour: Int,
        minute: Int = 0,
        second: Int = 0,
        date: Date
    ): Calendar =
        Calendar.getInstance(swedishTimeZone)
            .apply { time = date }
            .apply { set(Calendar.HOUR_OF_DAY, hour) }
            .apply { set(Calendar.MINUTE, minute) }
            .apply { set(Calendar.SECOND, second) }
            .apply { set(Calendar.MILLISECOND, 0) }

}
