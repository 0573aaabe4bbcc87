/*
 * Success callback for the Realm transaction runner that writes one info line to the log.
 */
package com.alsarex.kontakt

import android.util.Log

/**
 * Логирует успех удаления диалога
 */
internal object DeleteDialogRealmSuccessLogger : () -> Unit {
    override fun invoke() {
        Log.i("Application", "Success deleteDialogFromRealm")
    }

}
