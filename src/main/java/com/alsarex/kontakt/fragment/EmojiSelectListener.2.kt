package com.alsarex.kontakt.fragment

import kontakt.input.widget.callbacks.EmojiSelectCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.t0

internal class EmojiSelectListener : EmojiSelectCallback {
    override fun onSelect(emoji: String) {
        // Each selection launches in a new scope that is never stored, so nothing cancels the
        // save.
        CoroutineScope(t0.c())
            .launch {
                RecentEmojiSaveCoroutine(emoji).save()
            }
    }
}
