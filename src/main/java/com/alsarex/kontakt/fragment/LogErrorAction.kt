/*
 * A Function1 that logs a fixed error under the MessagesFragment tag and ignores the throwable.
 */
package com.alsarex.kontakt.fragment

import android.util.Log

internal object LogErrorAction : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        Log.e("MessagesFragment", "Error getConversationsById")
    }
}
