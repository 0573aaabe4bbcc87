package app.chat

import app.data.RealmDatabaseManager
import app.kontakt.extensions.clearPinnedMessage
import app.kontakt.extensions.deleteHiddenPinnedMessages
import io.realm.Realm

internal class RemovePinnedCoroutine(
    private val conversationId: Long,
    private val messageId: Int,
    private val chatFragment: ChatFragment
) {

    /**
     * Clears the pinned reference first, then deletes the hidden pinned entries for the same peer
     * and message id.
     */
    private fun applyPinnedUpdate(peerId: Long, pinnedMessageId: Int, realm: Realm) {
        realm.clearPinnedMessage(peerId, pinnedMessageId)
        realm.deleteHiddenPinnedMessages(peerId, pinnedMessageId)
    }

    fun run() {
        // Both Realm steps run in one transaction. The success and error paths each report back
        // through the fragment dispatcher.
        RealmDatabaseManager.runTransaction(
            Realm.Transaction { transactionRealm ->
                applyPinnedUpdate(conversationId, messageId, transactionRealm)
            },
            RemovePinnedSuccessAction(chatFragment),
            RemovePinnedErrorHandler(chatFragment)
        )
    }
}
