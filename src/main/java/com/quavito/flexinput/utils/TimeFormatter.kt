package com.quavito.flexinput.utils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Formats an elapsed time in milliseconds as minutes and seconds, e.g. 65000 as "01:05".
 */
object TimeFormatter {
    @JvmField
    val formatter = SimpleDateFormat("mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
