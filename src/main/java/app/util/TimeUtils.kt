/*
 * Converts between calendar fields and Unix epoch seconds using the default calendar and time
 * zone. Each getter multiplies the seconds by 1000 and returns 0 for a zero or negative time.
 * Months follow Calendar and count from 0.
 */
package app.util

import java.util.Calendar
import java.util.Date

object TimeUtils {

    fun toEpochSeconds(minute: Int, hour: Int, day: Int, month: Int, year: Int): Long {
        // Returns 0 only when all five fields are negative, and any other mix goes to the
        // calendar.
        if (minute < 0 && hour < 0 && day < 0 && month < 0 && year < 0) {
            return 0
        }

        val cal = Calendar.getInstance()
        cal.set(year, month, day, hour, minute)

        // Divides the milliseconds by 1000, truncating any remainder.
        return cal.timeInMillis / 1000
    }

    fun getDayOfMonth(epochSeconds: Long): Int {
        val millis = epochSeconds * 1000
        // The epoch itself and every earlier time map to 0.
        if (millis <= 0) {
            return 0
        }
        val c = Calendar.getInstance()
        c.time = Date(millis)

        return c.get(Calendar.DAY_OF_MONTH)
    }

    fun getMonthOfYear(epochSeconds: Long): Int {
        // months starts from 0
        val millis = epochSeconds * 1000
        if (millis <= 0) {
            return 0
        }
        val c = Calendar.getInstance()
        c.time = Date(millis)

        // For example, a time in March returns 2.
        return c.get(Calendar.MONTH)
    }

    fun getYear(epochSeconds: Long): Int {
        val millis = epochSeconds * 1000
        if (millis <= 0) {
            return 0
        }
        val c = Calendar.getInstance()
        c.time = Date(millis)

        return c.get(Calendar.YEAR)
    }

    fun getHourOfDay(epochSeconds: Long): Int {
        val millis = epochSeconds * 1000
        if (millis <= 0) {
            return 0
        }
        val c = Calendar.getInstance()
        c.time = Date(millis)

        return c.get(Calendar.HOUR_OF_DAY)
    }

    fun getMinuteOfHour(epochSeconds: Long): Int {
        val millis = epochSeconds * 1000
        if (millis <= 0) {
            return 0
        }
        val c = Calendar.getInstance()
        c.time = Date(millis)

        return c.get(Calendar.MINUTE)
    }
}
