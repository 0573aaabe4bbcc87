/*
 * Stores a page of message history, then hands it to the chat fragment. One transaction on the
 * fragment's IO context calls updateLastMessageIfNewer with the given message and saves every
 * non-null item. Afterwards, that message's id goes to markThreadRead and the response is applied
 * to the adapter.
 */
package app.chat

import android.util.Log
import api.APIManager
import app.chat.holder.MessageAdapter
import app.data.RealmDatabaseManager
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.updateLastMessageIfNewer
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.withContext

suspend fun updateMessagesHistoryCoroutine(
    root: ChatFragment,
    pendingMessage: Message,
    response: VKApiMessagesHistoryResponse,
    items: VKList<Message>,
    adapter: MessageAdapter,
    itemCount: Int
) {
    withContext(root.ioContext) {
        RealmDatabaseManager.runTransaction({ realm ->
            realm.updateLastMessageIfNewer(pendingMessage, APIManager.getUserId())
            items.forEach { message ->
                message?.let { realm.saveMessage(it, APIManager.getUserId()) }
            }
        }, {
            Log.i("ChatFragment", "Success willRefreshOrLoadNextPageWithNextItem")
        }, { error ->
            Log.e(
                "ChatFragment",
                "Error willRefreshOrLoadNextPageWithNextItem: ${error.message}"
            )
        })
    }
    // Runs on the calling coroutine's context once the IO block has returned.
    root.markThreadRead(pendingMessage.id)
    root.onHistoryResponse(response, items, adapter, itemCount)
}
