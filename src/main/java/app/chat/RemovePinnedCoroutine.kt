/*
 * Removes a conversation's pinned message from the Realm store inside one transaction. Success and
 * error handlers are passed along, and each posts its follow-up work to the fragment's dispatcher.
 */
package app.chat

import app.data.RealmDatabaseManager
import app.kontakt.extensions.removePinnedMessage
import app.kontakt.extensions.deleteHiddenPinnedMessages
import io.realm.Realm

internal class RemovePinnedCoroutine(
    private val conversationId: Long,
    private val userId: Int,
    private val chatFragment: ChatFragment
) {

    /**
     * Clears the pinned reference first, then deletes the hidden pinned entries for the same peer
     * and account.
     */
    private fun applyPinnedUpdate(peerId: Long, userId: Int, realm: Realm) {
        realm.removePinnedMessage(peerId, userId)
        realm.deleteHiddenPinnedMessages(peerId, userId)
    }

    fun run() {
        // runTransaction receives the write block, then the success action, then the error
        // handler. The fragment goes to both handlers so that either outcome can update the chat
        // screen.
        RealmDatabaseManager.runTransaction(
            Realm.Transaction { transactionRealm ->
                applyPinnedUpdate(conversationId, userId, transactionRealm)
            },
            RemovePinnedSuccessAction(chatFragment),
            RemovePinnedErrorHandler(chatFragment)
        )
    }
}
