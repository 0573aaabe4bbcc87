package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed

/**
 * Not suspending: the transaction runs on whatever thread calls this.
 */
fun notifyGroupChatMarkCoroutine(message: Message, messageId: Long) {
    RealmDatabaseManager.runTransaction({ realm ->
        realm.markViewed(
            messageId = message.messageId,
            peerId = messageId,
            currentUserId = APIManager.getUserId()
        )
    }, null, null)
}
