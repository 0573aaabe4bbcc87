/*
 * Packs the inputs for a message notification into a no-argument callable so the notification can
 * be shown later.
 */
package com.alsarex.kontakt

import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import app.data.NotificationHelper

internal class NotifyConversationAction (private val app: App, private val id: Long,
                                   private val conversation: ConversationWithLastMessage?, private val pair: Pair<List<Message>, Int>, private val date: Long,
                                   private val users: HashMap<Int, User>, private val groups: HashMap<Int, Group>): () -> Unit {
    override fun invoke() {
        // The users and groups maps are held by reference, so entries that
        // NotifyConversationCallback puts into them before invoke appear in the notification. A
        // null conversation passes null on.
        NotificationHelper.showMessageNotification(context = app, peerId = id, conversation = conversation?.conversation, lastMessagesPair = pair, timestamp = date, users = users, groups = groups)
    }
}
