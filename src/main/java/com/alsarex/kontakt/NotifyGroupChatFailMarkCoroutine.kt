/*
 * Marks one message as viewed for the current user in a Realm transaction. As a plain function it
 * switches no dispatcher itself.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed

fun notifyGroupChatFailMarkCoroutine(message: Message, peerId: Long) {
    RealmDatabaseManager.runTransaction({ realm ->
        realm.markViewed(
            messageId = message.messageId,
            peerId = peerId,
            currentUserId = APIManager.getUserId()
        )
    }, null, null)
}
