/*
 * Success callback that writes one fixed info line to the log.
 */
package com.alsarex.kontakt

import android.util.Log

object ForegroundSessionSuccess : () -> Unit {
    override fun invoke() {
        Log.i("Application","Session successfully recorded")
    }
}
