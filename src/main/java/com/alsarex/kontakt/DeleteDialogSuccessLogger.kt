/*
 * Success callback that writes a fixed info line to the log under the Application tag.
 */
package com.alsarex.kontakt

import android.util.Log

/**
 * Логирует успешное удаление диалога
 */
internal object DeleteDialogSuccessLogger : () -> Unit {
    override fun invoke() {
        Log.i("Application", "Success deleteDialogFromRealm")
    }

}
