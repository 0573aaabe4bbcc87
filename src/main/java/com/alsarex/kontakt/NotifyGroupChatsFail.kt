/*
 * Marks the message read for the peer on the I/O dispatcher. Because withContext suspends until
 * that finishes, the bubble notification, which gets no profiles or groups, is shown only
 * afterwards.
 */
package com.alsarex.kontakt

import app.data.NotificationHelper
import com.alsarex.kontakt.model.Message
import kotlinx.coroutines.withContext

suspend fun App.notifyGroupChatsFail(
    peer: Long, messages: Pair<List<Message>, Int>, mid: Long, mark: Message
) {
    withContext(getIoDispatcher()) { mark.markMessageRead(peer) }
    // The third parameter keeps its default value
    NotificationHelper.showBubbleMessageNotification(
        this, peer, messages = messages, mid = mid, profiles = null, groups = null
    )
}
