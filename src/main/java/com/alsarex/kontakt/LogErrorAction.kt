/*
 * NewMessageCallback's transaction error handler; logs the throwable's message under Application.
 */
package com.alsarex.kontakt

import android.util.Log

object LogErrorAction : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e("Application", "Error handleNewMessageWithUpdate: ${error.message}")
    }
}
