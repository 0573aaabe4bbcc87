package com.alsarex.kontakt

import android.util.Log

/**
 * Логирует успешное применение изменения флага сообщения
 */
internal object SetFlagSuccessLogger : () -> Unit {
    override fun invoke() {
        // Also passed as the success callback when a history is saved.
        Log.i("Application", "Success onMessageSetFlagEvent")
    }

}
