package com.alsarex.kontakt.fragment

import com.alsarex.kontakt.events.UpdateRecentEmojiEvent
import kotlinx.coroutines.t0
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

internal class RecentEmojiSaveCoroutine(private val emoji: String) {

    suspend fun save() {
        // The write call runs in the t0.b() context, and the event is posted after withContext
        // returns.
        withContext(t0.b()) {
            RecentEmojiWriteTask(emoji).write()
        }
        EventBus.getDefault().post(UpdateRecentEmojiEvent())
    }
}
