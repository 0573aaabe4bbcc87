/*
 * Deletes one peer's conversation and its messages from the local Realm store for the current user
 * in one transaction, and logs whether it worked.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import api.APIManager
import app.kontakt.extensions.deleteConversation
import app.kontakt.extensions.deleteMessages
import io.realm.Realm
import app.data.RealmDatabaseManager

class DeleteDialogCoroutine(private val peerId: Long) {
    fun run() {
        RealmDatabaseManager.runTransaction(Realm.Transaction {
                realm -> deleteDialogData(peerId, realm) },
                { Log.i("MessagesFragment", "Success deleteDialogFromRealm") },
                { Log.e("MessagesFragment", "Error deleteDialogFromRealm: ${it.message}") }
        )

    }

    /**
     * Both deletes are keyed by the peer and APIManager.userId and use the transaction's realm.
     */
    private fun deleteDialogData(peerId: Long, realm: Realm) {
        realm.deleteConversation(peerId, APIManager.userId)
        realm.deleteMessages(peerId, APIManager.userId)
    }
}
