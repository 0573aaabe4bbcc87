/*
 * A Function0 that logs a fixed info line under the MessagesFragment tag.
 */
package com.alsarex.kontakt.fragment

import android.util.Log

/**
 * Логирование
 */
internal object LogSuccessAction : Function0<Unit> {
    override fun invoke() {
        Log.i("MessagesFragment", "Success getConversationsById")
    }
}
