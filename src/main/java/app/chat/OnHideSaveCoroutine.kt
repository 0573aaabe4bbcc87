/*
 * Hides a pinned message for the current user in this chat by writing it to Realm inside a
 * transaction. Once the transaction succeeds, the chat state is refreshed on the fragment's
 * dispatcher.
 */
package app.chat

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteHiddenPinnedMessages
import app.kontakt.extensions.saveHiddenPinnedMessage
import com.alsarex.kontakt.model.PinnedMessage
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ChatFragment.onHide(message: PinnedMessage) {
    RealmDatabaseManager.runTransaction(Realm.Transaction {
            realm -> saveHiddenPinnedMessage(message, realm)
    }, {
        Log.i("ChatFragment", "Success onHide")
        CoroutineScope(dispatcher).launch {
            refreshChatState()
        }
    }, { throwable ->
        Log.e("ChatFragment", "Error onHide: ${throwable.message}")
    })
}

private fun ChatFragment.saveHiddenPinnedMessage(message: PinnedMessage, realm: Realm){
    // Stored hidden pinned messages for this peer and user are deleted before the new one is
    // saved, inside the same transaction.
    realm.deleteHiddenPinnedMessages(peerId, APIManager.getUserId())
    realm.saveHiddenPinnedMessage(message.messageId, peerId, APIManager.getUserId())
}
