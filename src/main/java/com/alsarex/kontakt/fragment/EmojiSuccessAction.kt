/*
 * Success callback for the recent-emoji transaction that only logs an info message.
 */
package com.alsarex.kontakt.fragment

import android.util.Log

object EmojiSuccessAction : () -> Unit {
    override fun invoke() {
        Log.i("BoardFragment", "Success mEmojiListener")
    }
}
