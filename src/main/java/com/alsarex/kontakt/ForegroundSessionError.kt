/*
 * Error callback that logs one fixed line; the throwable is never read.
 */
package com.alsarex.kontakt

import android.util.Log

object ForegroundSessionError : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e("Application","Session error recorded")
    }
}
