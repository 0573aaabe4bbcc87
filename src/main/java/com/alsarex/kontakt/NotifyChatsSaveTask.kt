/*
 * Marks one message in a peer chat as viewed for the current API user inside a single database
 * transaction, passing no success or error callback.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed
import io.realm.Realm

class NotifyChatsSaveTask(private val message: Message, private val peerId: Long) {
    fun execute() {
        RealmDatabaseManager.runTransaction({ realm -> markMessageViewed(message, peerId, realm) }, null, null)
    }

    private fun markMessageViewed(message: Message, peerId: Long, realm: Realm) {
        realm.markViewed(message.messageId, peerId, APIManager.getUserId())
    }
}
