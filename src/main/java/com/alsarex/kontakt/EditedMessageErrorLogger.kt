/*
 * Logs the throwable's message at error level when an edited-message update fails.
 */
package com.alsarex.kontakt

internal object EditedMessageErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        android.util.Log.e("Application", "Error handleEditedMessageWithUpdate: " + error.message)
    }
}
