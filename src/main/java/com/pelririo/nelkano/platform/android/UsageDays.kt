/*
 * Turns an epoch-seconds timestamp into its calendar date in a fixed time zone. It reports whether
 * that date comes after the first day, which the first observe call stores when none was given.
 * Zero-padded yyyy-MM-dd strings compare in date order.
 */
package com.pelririo.nelkano.platform.android

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UsageDays(firstDay: String?) {
    data class Day(val date: String, val returning: Boolean)

    private val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("Europe/Madrid")
    }
    var firstDay: String? = firstDay
        private set

    fun observe(hourEpochSeconds: Long): Day {
        val date = formatter.format(Date(hourEpochSeconds * 1000))
        val first = firstDay ?: date.also { firstDay = it }
        return Day(date = date, returning = date > first)
    }

    fun clear() { firstDay = null }
}
