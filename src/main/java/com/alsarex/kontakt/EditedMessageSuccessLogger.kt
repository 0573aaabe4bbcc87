/*
 * Logs an info line when an edited-message update succeeds.
 */
package com.alsarex.kontakt

internal object EditedMessageSuccessLogger : Function0<Unit> {
    override fun invoke() {
        android.util.Log.i("Application", "Success handleEditedMessageWithUpdate")
    }
}
