/*
 * Error callback that writes the throwable's message to the Android error log under the
 * Application tag.
 */
package com.alsarex.kontakt

import android.util.Log

/**
 * Логирует ошибку удаления диалога
 */
internal object DeleteDialogErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.e("Application", "Error deleteDialogFromRealm: ${throwable.message}")
    }

}
