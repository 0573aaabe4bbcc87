/*
 * Saves a conversation to Realm inside a transaction and logs whether it succeeded or failed.
 */
package app.chat

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveConversation
import com.alsarex.kontakt.model.Conversation
import io.realm.Realm

internal fun ChatFragment.saveUpdateConversationToRealm(conversation: Conversation){
    RealmDatabaseManager.runTransaction(Realm.Transaction {
            realm -> saveConversation(conversation, realm)
    }, {
        Log.i("ChatFragment", "Success saveUpdateConversationToRealm")
    }, {
        Log.e("ChatFragment", "Error saveUpdateConversationToRealm")
    })
}

private fun ChatFragment.saveConversation(conversation: Conversation, realm: Realm){
    // When the conversation has no peer, the peer id falls back to 0; the record is stored with
    // the current user's id.
    val peerId = conversation.peer?.peerId ?: 0L
    realm.saveConversation(false, conversation, peerId, APIManager.getUserId())
}
