package app.chat

import android.util.Log
import android.widget.Toast
import app.chat.holder.MessageAdapter
import app.data.RealmDatabaseManager
import app.kontakt.extensions.addMessageView
import app.kontakt.extensions.layoutPendingMessage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveMessageAuthors
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.savePendingMessage
import app.kontakt.extensions.updateLastMessageIfNewer
import app.util.AppUtils
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.vk.api.model.VKApiIdsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class SavePinnedSuccessLogger(private val chat: ChatFragment) : () -> Unit {
    override fun invoke() {
        Log.i("ChatFragment", "Success savePinnedMessageToRealm")
        // The chat state is refreshed only after the pinned message is stored, on the fragment's
        // dispatcher.
        CoroutineScope(chat.dispatcher).launch { chat.refreshChatState() }
    }
}

private object SavePinnedErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e("ChatFragment", "Error savePinnedMessageToRealm")
    }
}

private class ClearMessagesCallback(private val chat: ChatFragment) : VKApiCallback<VKApiIdsResponse> {
    override fun success(result: VKApiIdsResponse) {
        // Only ids the server reports as deleted leave the list. Failed ids stay on screen.
        chat.onMessagesDeleted(result.successIds)
        chat.onCloseSelection()
        chat.mToolbar.hideSelectionLayout()
        chat.context?.let { Toast.makeText(it, R.string.message_successfully_deleted, Toast.LENGTH_SHORT).show() }
    }
    override fun fail(error: VKApiExecutionException) {
        // The server's message is shown when present, otherwise a generic error string.
        chat.context?.let { Toast.makeText(it, error.message ?: it.resources.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }
}

private class SavePendingMessageCoroutine(
    private val id: Int?,
    private val pending: PendingMessage,
    private val time: Long,
    private val position: Int
) {
    fun run() {
        RealmDatabaseManager.runTransaction({ realm ->
            savePendingMessage(realm, id, pending, time, position)
        }, SavePendingSuccessLogger, SavePendingErrorLogger)
    }
    private object SavePendingSuccessLogger : () -> Unit {
        override fun invoke() {
            Log.i("ChatFragment", "Success savePendingMessage")
        }
    }
    private object SavePendingErrorLogger : (Throwable) -> Unit {
        override fun invoke(it: Throwable) {
            Log.e("ChatFragment", "Error savePendingMessage: ${it.message}")
        }
    }
}

private class DeleteMessagesCallback2(private val chat: ChatFragment) : VKApiCallback<VKApiIdsResponse> {
    override fun success(result: VKApiIdsResponse) {
        chat.deleteMessagesFromList(result.successIds)
        chat.onCloseSelection()
        chat.mToolbar.hideSelectionLayout()
        chat.context?.let { Toast.makeText(it, R.string.message_successfully_deleted, Toast.LENGTH_SHORT).show() }
    }
    override fun fail(error: VKApiExecutionException) {
        chat.context?.let { Toast.makeText(it, error.message ?: chat.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
    }
}

private class HandleSentMessageCoroutine(
    private val chat: ChatFragment,
    private val message: Message
) {
    fun run() {
        // Layout runs only while the fragment has a context. Author resolution below runs either
        // way.
        chat.context?.let { context ->
            val desiredPhotoHeight = context.resources.getDimensionPixelSize(R.dimen.desired_photo_height)
            val metrics = chat.resources.displayMetrics
            // Incoming messages in multi-user chats leave room for the sender avatar
            val intendedWidth = if (message.peerId >= 2000000000L && !message.isOut) {
                AppUtils.dpIntToPx(context, 102)
            } else {
                // Margin/8 + margin*4 with integer division. For example, a 64 px margin reserves
                // 8 + 256 = 264 px, leaving 1080 - 264 = 816 px on a 1080 px screen.
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            }
            addMessageView(message, context, metrics.widthPixels - intendedWidth, desiredPhotoHeight)
        }
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        val messagesMap = HashMap<Int, Message>()
        val realm = openDefaultRealm()
        resolveMessageAuthors(realm, message, userIds, groupIds, messagesMap, APIManager.getUserId())
        // The realm was opened in this method, so it is closed here. The check skips an instance
        // that is already closed.
        if (!realm.isClosed) realm.close()
    }
}

private class HandlePendingSentCoroutine(
    private val chat: ChatFragment,
    private val pending: PendingMessage
) {
    fun run() {
        chat.context?.let { context ->
            val desiredPhotoHeight = AppUtils.floatDpiToPx(130, context)
            val metrics = chat.resources.displayMetrics
            // This uses the fragment's peerId, not the message's. A pending entry with no message
            // counts as incoming and gets the narrower width.
            val intendedWidth = if (chat.peerId >= 2000000000L && pending.message?.isOut != true) {
                AppUtils.dpIntToPx(context, 102)
            } else {
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 8 +
                context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 4
            }
            layoutPendingMessage(pending, context, metrics.widthPixels - intendedWidth, desiredPhotoHeight)
        }
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        val messagesMap = HashMap<Int, Message>()
        val realm = openDefaultRealm()
        // With no message attached, no authors are resolved and the realm is only opened and
        // closed.
        pending.message?.let { resolveMessageAuthors(realm, it, userIds, groupIds, messagesMap, APIManager.getUserId()) }
        if (!realm.isClosed) realm.close()
    }
}

private class LoadNextPageCoroutine(
    private val chat: ChatFragment,
    private val messages: VKList<Message>,
    private val response: VKApiMessagesHistoryResponse,
    private val adapter: MessageAdapter,
    private val cursor: String?,
    private val callback: VKApiCallback<String>?,
    private val ref: Ref.ObjectRef<Int?>
) {
    suspend fun run() {
        // Stores the loaded page before the list is updated
        withContext(chat.getIoContext()) {
            // The save is awaited on the IO context, so read marking and list updates run only
            // after runTransaction returns.
            WillRefreshSaveCoroutine(cursor, messages).run()
        }
        // Assumes a non-empty page: first() throws on an empty list. Reads are marked up to the id
        // of the page's first item.
        chat.markReadUpTo(messages.first().id)
        chat.onHistoryResponse(response, messages, adapter, HistoryApiCallback(chat, callback, ref))
    }

    private class WillRefreshSaveCoroutine(
        private val cursor: String?,
        private val messages: VKList<Message>
    ) {
        fun run() {
            RealmDatabaseManager.runTransaction({ realm ->
                saveMessages(cursor, messages, realm)
            }, WillRefreshSuccessLogger, WillRefreshErrorLogger)
        }

        private fun saveMessages(cursor: String?, list: VKList<Message>, realm: Realm) {
            // Only the page fetched without a cursor can change the chat's last message. Later
            // pages only add history.
            if (cursor == null) {
                updateLastMessageIfNewer(realm, list.first(), APIManager.getUserId())
            }
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val message = iterator.next()
                // Null entries in the page are skipped instead of saved.
                if (message == null) {
                    continue
                } else {
                    saveMessage(realm, message, APIManager.getUserId())
                }
            }
        }
        private object WillRefreshSuccessLogger : () -> Unit {
            override fun invoke() {
                Log.i("ChatFragment", "Success willRefreshOrLoadNextPageWithNextItem")
            }
        }
        private object WillRefreshErrorLogger : (Throwable) -> Unit {
            override fun invoke(it: Throwable) {
                Log.e("ChatFragment", "Error willRefreshOrLoadNextPageWithNextItem: ${it.message}")
            }
        }
    }

    private class HistoryApiCallback(
        private val chat: ChatFragment,
        private val callback: VKApiCallback<String>?,
        private val ref: Ref.ObjectRef<Int?>
    ) : VKApiCallback<String> {
        override fun success(s: String) {
            chat.updateSubtitle(s)
            callback?.success(s)
        }
        override fun fail(error: VKApiExecutionException) {
            // On failure the subtitle falls back to the value held in ref, and the outer callback
            // still receives the error.
            chat.updateSubtitle(ref.element.toString())
            callback?.fail(error)
        }
    }
}
