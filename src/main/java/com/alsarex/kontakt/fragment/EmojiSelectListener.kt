package com.alsarex.kontakt.fragment

import k.g.a.s.c
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmojiSelectListener : c {

    override fun a(emoji: String) {
        // The scope is not kept, so nothing here ever cancels this launch.
        CoroutineScope(Dispatchers.Main).launch {
            SelectEmojiCoroutine(emoji).run()
        }
    }

}
