/*
 * Marks the message viewed on the I/O dispatcher and waits for that to finish. Then it shows a
 * bubble notification with the message pair and timestamp, but no users or groups.
 */
package com.alsarex.kontakt

import app.data.NotificationHelper
import com.alsarex.kontakt.model.Message
import kotlinx.coroutines.withContext

suspend fun App.notifyGroupChatsSuccessSecond(
    peer: Long, messages: Pair<List<Message>, Int>, timestamp: Long, mark: Message
) {
    withContext(ioDispatcher) { notifyGroupChatsSecondRealm(mark, peer) }
    // No conversation is passed (the third parameter)
    NotificationHelper.showBubbleMessageNotification(
        this, peer, conversation = null, lastMessagesPair = messages, timestamp = timestamp, users = null, groups = null
    )
}
