/*
 * Handles an emoji pick by launching SelectEmojiCoroutine on the main dispatcher in a new scope,
 * so onEmojiSelected returns without waiting for the save.
 */
package com.alsarex.kontakt.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmojiSelectListener : input.EmojiSelectListener {

    override fun onEmojiSelected(emoji: String) {
        CoroutineScope(Dispatchers.Main).launch {
            SelectEmojiCoroutine(emoji).run()
        }
    }

}
