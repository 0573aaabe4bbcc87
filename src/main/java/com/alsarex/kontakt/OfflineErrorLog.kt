/*
 * Error callback for onLPUserOffline's transaction, which logs the throwable's message.
 */
package com.alsarex.kontakt

import android.util.Log

object OfflineErrorLog : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e("Application","Error onLPUserOffline: ${error.message}")
    }
}
