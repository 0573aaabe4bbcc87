/*
 * Error callback for the Realm transaction runner; it logs the throwable's message, which prints
 * as null when absent.
 */
package com.alsarex.kontakt

import android.util.Log

/**
 * Логирует ошибку удаления диалога
 */
internal object DeleteDialogRealmErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.e("Application", "Error deleteDialogFromRealm: ${throwable.message}")
    }

}
