/*
 * Handles the reply to a message-history request for a chat fragment. If the reply holds at least
 * one message, it may refresh read state from the first conversation, then runs
 * HistoryMessageCoroutine on the fragment's IO context inside the fragment's scope. An empty reply
 * instead deletes the stored conversation and messages for the fragment's peer in one Realm
 * transaction. Failures are only logged.
 */
package app.chat

import android.util.Log
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteConversation
import app.kontakt.extensions.deleteMessages
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * refreshConversation controls both the read-state update and the flag given to
 * HistoryMessageCoroutine.
 */
class HistoryCallback(
    private val refreshConversation: Boolean,
    private val fragment: ChatFragment
) : VKApiCallback<VKApiMessagesHistoryResponse> {
    override fun success(result: VKApiMessagesHistoryResponse) {
        // Only the first message is passed on, and its presence is what separates a non-empty
        // history from an empty one.
        val nonNull: Message? = result.items.firstOrNull()
        if (nonNull != null) {
            val conversation: Conversation? = result.conversations.firstOrNull()
            // Read state is updated on the calling thread, before the coroutine is launched.
            if (refreshConversation && conversation != null) {
                fragment.updateRealmReadMessages(conversation)
            }
            fragment.getScope().launch {
                withContext(fragment.getIoContext()) {
                    ChatFragment.HistoryMessageCoroutine(refreshConversation, conversation, nonNull, result).run()
                }
            }
        } else {
            fragment.getScope().launch {
                withContext(fragment.getIoContext()) {
                    // The conversation and the messages are removed for this peer and the current
                    // user id, and the two callbacks only log the result.
                    RealmDatabaseManager.runTransaction({ r: Realm ->
                        r.deleteConversation(fragment.peerId, APIManager.getUserId())
                        r.deleteMessages(fragment.peerId, APIManager.getUserId())
                    }, {
                        Log.i("ChatFragment", "Success deleteDialogFromRealm")
                    }) { t: Throwable ->
                        Log.e("ChatFragment", "Error deleteDialogFromRealm: " + t.message)
                    }
                }
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        // Logs the exception message, or toString() when the message is null.
        Log.e("ChatFragment", if (error.message != null) error.message else error.toString())
    }

}
