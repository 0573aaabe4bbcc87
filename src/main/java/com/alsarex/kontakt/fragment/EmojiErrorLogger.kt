/*
 * Failure handler for saving a recent emoji: it logs a fixed message and ignores the throwable.
 */
package com.alsarex.kontakt.fragment

import android.util.Log

object EmojiErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e("BoardFragment", "Error mEmojiListener")
    }
}
