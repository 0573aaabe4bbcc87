/*
 * Saves the group and marks the message viewed on the I/O dispatcher, then waits for that to
 * finish. Only then does it show a bubble notification built from the message pair, the timestamp
 * and the groups map.
 */
package com.alsarex.kontakt

import app.data.NotificationHelper
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import kotlinx.coroutines.withContext

suspend fun App.notifyGroupChatsSuccess(
    peer: Long,
    messages: Pair<List<Message>, Int>,
    timestamp: Long,
    groups: HashMap<Int, Group>,
    group: Group,
    mark: Message
) {
    withContext(ioDispatcher) { notifyGroupChatsSuccessRealm(group, mark, peer) }
    // No conversation is passed (the third parameter)
    NotificationHelper.showBubbleMessageNotification(
        this, peer, conversation = null, lastMessagesPair = messages, timestamp = timestamp, users = null, groups = groups
    )
}
