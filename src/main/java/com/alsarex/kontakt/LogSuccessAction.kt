/*
 * NewMessageCallback's transaction success handler; logs one info line under Application.
 */
package com.alsarex.kontakt

import android.util.Log

object LogSuccessAction : () -> Unit {
    override fun invoke() {
        Log.i("Application", "Success handleNewMessageWithUpdate")
    }
}
