/*
 * Runs one database transaction that saves a group and marks a message viewed for a peer, with no
 * callbacks.
 */
package com.alsarex.kontakt

import api.APIManager
import app.data.RealmDatabaseManager
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import io.realm.Realm
import app.kontakt.extensions.markViewed
import app.kontakt.extensions.saveGroup

fun notifyGroupChatsSuccessRealm(
    group: Group,
    mark: Message,
    peer: Long
) {
    RealmDatabaseManager.runTransaction(
        Realm.Transaction {
            writeGroupAndMessage(group, mark, peer, it)
        }, null, null)
}

private fun writeGroupAndMessage(
    group: Group,
    mark: Message,
    peer: Long,
    realm: Realm
) {
    // Both writes run in the same transaction body under the current user's id, with the group
    // saved first.
    realm.saveGroup(group, APIManager.getUserId())
    realm.markViewed(mark.messageId, peer, APIManager.getUserId())
}
