/*
 * Error callback for the recent-emoji transaction that logs a fixed message and ignores the
 * throwable.
 */
package com.alsarex.kontakt.fragment

import android.util.Log

object EmojiErrorAction : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e("BoardFragment", "Error mEmojiListener")
    }
}
