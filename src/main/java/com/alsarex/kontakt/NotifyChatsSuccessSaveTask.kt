/*
 * Saves a user under the current API user's id and marks a message in a peer chat as viewed, both
 * within one database transaction given no callbacks.
 */
package com.alsarex.kontakt

import api.APIManager
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed
import app.kontakt.extensions.saveUser
import io.realm.Realm

class NotifyChatsSuccessSaveTask(private val user: User, private val message: Message, private val peerId: Long) {
    fun execute() {
        RealmDatabaseManager.runTransaction({ realm -> saveUserAndMessageToRealm(user, message, peerId, realm) }, null, null)
    }

    private fun saveUserAndMessageToRealm(user: User, message: Message, peerId: Long, realm: Realm) {
        // The user is written before the message is marked viewed.
        realm.saveUser(user, APIManager.getUserId())
        realm.markViewed(message.messageId, peerId, APIManager.getUserId())
    }
}
