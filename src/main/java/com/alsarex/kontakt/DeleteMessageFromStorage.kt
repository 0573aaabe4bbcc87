/*
 * Rebuilds a conversation's last message from a stored JSON copy inside a Realm transaction on the
 * app's I/O dispatcher. Once that block returns, it refreshes the message notification for the
 * given peer.
 */
package com.alsarex.kontakt

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.showMessagesNotification
import app.kontakt.extensions.updateLastMessage
import com.alsarex.kontakt.database.MessageStorage
import com.alsarex.kontakt.model.Message
import io.realm.Realm
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun deleteMessageFromStorage(app: App, peerId: Long, storage: MessageStorage) {
    withContext(app.ioDispatcher) {
        RealmDatabaseManager.runTransaction(
            { realm -> updateLastMessageFromStorage(storage, realm) },
            { Log.i("Application", "Success deleteDialogFromRealm") },
            { e -> Log.e("Application", "Error deleteDialogFromRealm: " + e.message) }
        )
    }
    // This runs after withContext returns, on the caller's context. The transaction's error
    // callback only logs, so the notification is refreshed even when the update fails.
    openDefaultRealm().showMessagesNotification(app.applicationContext, peerId, true)
}

private fun updateLastMessageFromStorage(storage: MessageStorage, realm: Realm) {
    // storage.jsonData must hold a valid JSON object, or the JSONObject constructor throws
    // JSONException.
    val message = Message(JSONObject(storage.jsonData))
    realm.updateLastMessage(message, APIManager.userId)
}
