/*
 * Marks one message viewed for a peer inside a database transaction, with no success or error
 * callback.
 */
package com.alsarex.kontakt

import api.APIManager
import app.data.RealmDatabaseManager
import com.alsarex.kontakt.model.Message
import io.realm.Realm
import app.kontakt.extensions.markViewed

fun notifyGroupChatsSecondRealm(
    mark: Message,
    peer: Long
) {
    RealmDatabaseManager.runTransaction(
        Realm.Transaction {
            writeMessageRead(mark, peer, it)
        }, null, null)
}

private fun writeMessageRead(
    mark: Message,
    peer: Long,
    realm: Realm
) {
    // The viewer id is read from APIManager each time the transaction runs.
    realm.markViewed(mark.messageId, peer, APIManager.getUserId())
}
