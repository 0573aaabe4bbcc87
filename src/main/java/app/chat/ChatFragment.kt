package app.chat

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.chat.holder.MessageAdapter
import app.data.RealmDatabaseManager
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.deleteMessage
import app.kontakt.extensions.deletePendingMessage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.savePendingMessage
import app.kontakt.extensions.showMessagesNotification
import app.kontakt.extensions.updateReadState
import app.util.AppUtils
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatFragment : Fragment()   {

    private var peerId: Long = 0

    /**
     * Holds a strong reference to the fragment for as long as the callback is kept.
     */
    class FetchMessageCallback(private val fragment: ChatFragment) : VKApiCallback<VKApiMessagesResponse> {

        override fun success(result: VKApiMessagesResponse) {
            val list = result.items
            // Only the first returned message is handled; an empty response does nothing.
            list.firstOrNull()?.let {
                fragment.handleFetchedMessage(message = it, userId = APIManager.getUserId())
            }
        }

        /**
         * Failures are ignored, so a failed fetch leaves the chat unchanged.
         */
        override fun fail(error: VKApiExecutionException) {

        }
    }

    private object SavePendingMessageSuccessLogger : () -> Unit {

        override fun invoke() {
            Log.i("ChatFragment", "Success savePendingMessage")
        }
    }

    private object SavePendingMessageErrorLogger : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.e("ChatFragment", "Error savePendingMessage: ${error.message}")
        }
    }

    class SaveReadStateToRealm(private val chatFragment: ChatFragment, private val peerId: Long): () -> Unit {

        override fun invoke() {
            // The fragment's context may be null here and is passed on as is.
            openDefaultRealm().showMessagesNotification(chatFragment.context, peerId, true)
            Log.i("ChatFragment", "Success saveChangesReadStateToRealm")
        }
    }

    class SaveReadStateErrorHandler(private val chatFragment: ChatFragment) : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.e("ChatFragment", "Error saveChangesReadStateToRealm: ${error.message}")
            // The toast is skipped when the fragment has no context.
            chatFragment.context?.let { ctx ->
                Toast.makeText(ctx,
                        chatFragment.getString(R.string.an_error_occurred) + error.message,
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private object UpdateRealmReadMessagesSuccessLogger : () -> Unit {

        override fun invoke() {
            Log.i("ChatFragment", "Success updateRealmReadMessages")
        }
    }

    private object UpdateRealmReadMessagesErrorLogger : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.e("ChatFragment", "Error updateRealmReadMessages: ${error.message}")
        }
    }

    private object DeleteMessageFromRealmSuccessLogger : () -> Unit {

        override fun invoke() {
            Log.i("ChatFragment", "Success deleteMessageFromRealm()")
        }
    }

    private object DeleteMessageFromRealmErrorLogger : (Throwable) -> Unit {

        override fun invoke(error: Throwable) {
            Log.i("ChatFragment", "Error deleteMessageFromRealm()${error.message}")
        }
    }

    class DeleteMessagesCallback(private val fragment: ChatFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            // Only the first successful id is acted on; with an empty list no item changes, but
            // the success toast still shows.
            val id = result.successIds.firstOrNull()
            id?.let {
                fragment.onListItemAction(it)
            }
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, R.string.message_successfully_deleted,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, error.message ?: ctx.resources.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    class DeleteMessagesCallbackAlt(private val fragment: ChatFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            val id = result.successIds.firstOrNull()
            id?.let {
                fragment.onItemRemoved(it)
            }
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, R.string.message_successfully_deleted,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, error.message ?: ctx.resources.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    class MarkSpamCallback(private val fragment: ChatFragment) : VKApiCallback<VKApiIdsResponse> {

        override fun success(result: VKApiIdsResponse) {
            val id = result.successIds.firstOrNull()
            id?.let {
                fragment.onItemRemoved(it)
            }
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, R.string.message_successfully_spam,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun fail(error: VKApiExecutionException) {
            fragment.context?.let { ctx ->
                Toast.makeText(
                    ctx, error.message ?: ctx.resources.getString(R.string.an_error_occurred),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Takes weak references so the suspended call does not keep the adapter or fragment alive;
     * either may be cleared by the time the IO step returns.
     */
    private suspend fun updatePendingMessage(
        adapterReference: WeakReference<MessageAdapter>,
        fragmentReference: WeakReference<ChatFragment>,
        message: PendingMessage,
        activity: Activity,
        accountId: Int,
        pendingPeerId: Int
    ) {
        // The Realm write finishes on the IO dispatcher before the adapter is touched, and the
        // adapter is then updated back on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            updatePendingMessageToRealm(message, accountId, pendingPeerId.toLong())
        }
        val adapter = adapterReference.get()
        // Index is -1 when the fragment is gone or the message is not listed; either way the code
        // falls through to adding it, which also does nothing without a fragment.
        val index = fragmentReference.get()?.getPendingMessageIndex(message) ?: -1
        if (index >= 0 && adapter != null) {
            // The index from getPendingMessageIndex is used directly as a position in
            // adapter.items, so the two must stay in step.
            adapter.items[index] = message
            adapter.notifyItemChanged(index)
        } else fragmentReference.get()?.let { it.addPendingMessage(message) }
    }

    private fun savePendingMessage(message: PendingMessage, accountId: Int, peerId: Long, realm: Realm) {
        // Deleting first makes the save a replace: saving the same id and account again leaves one
        // stored copy, not two.
        realm.deletePendingMessage(message.id, accountId)
        realm.savePendingMessage(message.id, message, peerId, accountId)
    }

    private fun updatePendingMessageToRealm(message: PendingMessage, accountId: Int, peerId: Long) {
        // A failed transaction is only logged; nothing is retried and the adapter is not rolled
        // back.
        RealmDatabaseManager.runTransaction(
                {
                    savePendingMessage(message, accountId, peerId, it)
                },
                SavePendingMessageSuccessLogger,
                SavePendingMessageErrorLogger
        )
    }

    private fun restoreObjectRecyclerView(message: Message) {
        context?.let { c ->
            val minDp = AppUtils.floatDpiToPx(130, c)
            val displayMetrics = resources.displayMetrics
            // Incoming messages from peers with ids from 2000000000 up use a fixed margin
            val m = if (peerId >= 2000000000L && !message.isOut)
                AppUtils.dpIntToPx(c, 102)
            else
                c.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                        c.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            // Example: with activity_horizontal_margin at 16 px, the margin is 16 / 8 + 16 * 4 = 2
            // + 64 = 66, so on a 1080 px wide screen the view gets 1014 px.
            addMessageView(message, c, displayMetrics.widthPixels - m, minDp)
        }
    }

    private fun updateReadMessages(conversation: Conversation, realm: Realm) {
        val inRead = conversation.in_read
        val outRead = conversation.out_read
        // A conversation without a peer is written with peerId 0.
        val peerId = conversation.peer?.peerId ?: 0L
        realm.updateReadState(inRead, outRead, peerId, APIManager.getUserId())
    }

    private fun updateRealmReadMessages(conversation: Conversation) {
        RealmDatabaseManager.runTransaction(
                {
                    updateReadMessages(conversation, it)
                },
                UpdateRealmReadMessagesSuccessLogger,
                UpdateRealmReadMessagesErrorLogger
        )
    }

    private fun deleteMessage(peerId: Int, messageId: Int, it: Realm) {
        it.deleteMessage(peerId, messageId)
    }

    private fun deleteMessageFromRealm(peerId: Int, messageId: Int) {
        RealmDatabaseManager.runTransaction(
                {deleteMessage(peerId, messageId, it)},
                DeleteMessageFromRealmSuccessLogger,
                DeleteMessageFromRealmErrorLogger
        )
    }

}
