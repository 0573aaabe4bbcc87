package com.alsarex.kontakt

import android.util.Log

/**
 * Логирует ошибку применения изменения флага сообщения
 */
internal object SetFlagErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Logged under the tag "Application" when the history-saving transaction fails.
        Log.e("Application", "Error onMessageSetFlagEvent: ${throwable.message}")
    }

}
