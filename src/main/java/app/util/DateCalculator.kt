/*
 * Small date helpers that read the device's default calendar and time zone.
 */
package app.util

import java.util.Calendar

object DateCalculator {

    fun getAgeInYears(day: Int, month: Int, year: Int): Int {
        val now = Calendar.getInstance()
        val dob = Calendar.getInstance()
        dob.set(year, month, day)

        // Takes the year difference and subtracts one if this year's day number hasn't reached the
        // birth date's, e.g. born on day 200 of 2000 and checked on day 150 of 2024 gives 23.
        var y = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        if (now.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
            y--
        }

        return y
    }

    val currentDay: Int
        get() = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    val currentMonth: Int
        get() = Calendar.getInstance().get(Calendar.MONTH) + 1

    val currentYear: Int
        get() = Calendar.getInstance().get(Calendar.YEAR)
}
