/*
 * Stores a conversation's pinned message in Realm inside a transaction and logs whether it
 * succeeded or failed.
 */
package app.chat

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.setPinnedMessage
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.PinnedMessage
import io.realm.Realm

internal fun ChatFragment.savePinnedMessageToRealm(message: PinnedMessage, conversation: Conversation) {
    RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
        this.savePinnedMessage(message, conversation, realm)
    }, {
        Log.i("ChatFragment", "Success savePinnedMessageToRealm")
    }, {
        Log.e("ChatFragment", "Error savePinnedMessageToRealm")
    }
    )
}

private fun ChatFragment.savePinnedMessage(message: PinnedMessage, conversation: Conversation, realm: Realm) {
    // The peer id comes from the conversation, falling back to 0 without a peer, and is paired
    // with the current user's id.
    val peerId = conversation.peer?.peerId ?: 0L
    realm.setPinnedMessage(message, peerId, APIManager.getUserId())
}
