/*
 * Marks messages as read up to messageId inside a single Realm transaction, choosing the outgoing
 * or incoming marker by the flag.
 */
package storage

import app.kontakt.extensions.markInReadByLastMessage
import app.kontakt.extensions.markOutReadByLastMessage
import io.realm.Realm

fun markMessagesRead(realm: Realm, outgoing: Boolean, messageId: Int, currentUserId: Int) {
    realm.executeTransaction {
        if (outgoing) {
            it.markOutReadByLastMessage(messageId, currentUserId)
        } else {
            it.markInReadByLastMessage(messageId, currentUserId)
        }
    }
}
