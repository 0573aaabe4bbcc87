package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

internal class RecentEmojiSaveCoroutine(private val emoji: String) {

    suspend fun save() {
        // The write call runs in the IO context, and the event is posted after withContext
        // returns.
        withContext(Dispatchers.IO) {
            RecentEmojiWriteTask(emoji).write()
        }
        EventBus.getDefault().post(UpdateRecentEmojiEvent())
    }
}
