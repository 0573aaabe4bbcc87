/*
 * Success callback for onLPUserOffline's transaction, which logs one fixed line.
 */
package com.alsarex.kontakt

import android.util.Log

object OfflineSuccessLog : () -> Unit {
    override fun invoke() {
        Log.i("Application","Success onLPUserOffline")
    }
}
