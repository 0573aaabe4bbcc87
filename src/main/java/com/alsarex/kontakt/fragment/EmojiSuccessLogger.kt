/*
 * Success handler for saving a recent emoji: it only logs a fixed info message.
 */
package com.alsarex.kontakt.fragment

import android.util.Log

object EmojiSuccessLogger : () -> Unit {
    override operator fun invoke() {
        Log.i("BoardFragment", "Success mEmojiListener")
    }
}
