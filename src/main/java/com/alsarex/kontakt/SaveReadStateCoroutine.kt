/*
 * Records a read-state change from a LongPollUpdate inside a RealmDatabaseManager transaction and
 * logs success or failure.
 */
package com.alsarex.kontakt

import android.util.Log

import api.APIManager

import app.data.RealmDatabaseManager
import app.kontakt.extensions.markInRead
import app.kontakt.extensions.markOutRead

import com.alsarex.kontakt.model.LongPollUpdate

import io.realm.Realm

internal fun saveChangesReadState(outgoing: Boolean, update: LongPollUpdate) {
    RealmDatabaseManager.runTransaction(
        { realm -> updateReadState(outgoing, update, realm) },
        { Log.i("Application", "Success saveChangesReadStateToRealm") },
        { Log.e("Application", "Error saveChangesReadStateToRealm: " + it.message) },
    )
}

private fun updateReadState(
    outgoing: Boolean,
    update: LongPollUpdate,
    realm: Realm,
) {
    // true marks outgoing messages with markOutRead and false marks incoming ones with markInRead;
    // both use the update's messageId and peerId.
    if (outgoing) {
        realm.markOutRead(
            messageId = update.messageId,
            peerId = update.peerId,
            currentUserId = APIManager.userId,
        )
    } else {
        realm.markInRead(
            messageId = update.messageId,
            peerId = update.peerId,
            currentUserId = APIManager.userId,
        )
    }
}
