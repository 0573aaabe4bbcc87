package app.chat

import android.graphics.Canvas
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.chat.holder.MessageAdapter
import app.data.PendingList
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteDraft
import app.kontakt.extensions.resolveMessageAuthors
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveRecentEmoji
import app.kontakt.extensions.saveUser
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import swipe.ReplyStarSwipeCallback

class ChatFragment {

    class CanvasItemDecoration(
        private val swipeCallback: ReplyStarSwipeCallback
    ) : RecyclerView.ItemDecoration() {
        /**
         * onDraw paints before the item views, so the swipe overlay appears beneath the rows.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            swipeCallback.drawOverlay(c)
        }
    }

    class ClearCacheTask : AbstractTask() {
        override fun onClear() {
            // Empties the shared pending list whenever this task is cleared.
            PendingList.getPending().clear()
        }
    }

    class UsersGroupsCallback(
        private val callback: com.vk.api.sdk.VKApiCallback<com.vk.sdk.api.model.VKList<com.alsarex.kontakt.model.Message>>?,
        private val messages: com.vk.sdk.api.model.VKList<com.alsarex.kontakt.model.Message>,
        private val userIds: ArrayList<Int>,
        private val groupIds: ArrayList<Int>,
        private val chat: ChatFragment,
        private val messageMap: HashMap<Int, com.alsarex.kontakt.model.Message>
    ) : com.vk.api.sdk.VKApiCallback<KontactUsersGroupsResponse> {

        override fun success(result: KontactUsersGroupsResponse) {
            // Nothing to store: hand the messages back right away
            if (result.users.isEmpty() && result.groups.isEmpty()) {
                callback?.success(messages)
                return
            }
            // Both id lists are emptied before resolveMessageAuthors receives them, so ids from an
            // earlier pass do not carry over.
            userIds.clear()
            groupIds.clear()
            chat.getScope(chat).launch {
                withContext(chat.getIoContext(chat)) {
                    RealmDatabaseManager.runTransaction({
                        for ((_, value) in result.users) {
                            saveUser(it, value, APIManager.getUserId())
                        }
                        for ((_, value) in result.groups) {
                            saveGroup(it, value, APIManager.getUserId())
                        }
                    })
                }
                // Runs only after the first withContext block has returned, so authors are
                // resolved after this response's users and groups were saved.
                withContext(chat.getIoContext(chat)) {
                    RealmDatabaseManager.runTransaction({ realm ->
                        messageMap.entries.forEach {
                            resolveMessageAuthors(
                                realm,
                                it.value,
                                userIds,
                                groupIds,
                                messageMap,
                                APIManager.getUserId()
                            )
                        }
                    })
                    // Called inside the IO context, after the author-resolving transaction, so the
                    // callback runs off the main thread and only sees messages with authors
                    // resolved.
                    callback?.success(messages)
                }
            }
        }

        /**
         * A failed lookup still reports success with the unresolved messages, so loading the
         * history never stops because authors could not be fetched.
         */
        override fun fail(error: VKApiExecutionException) {
            callback?.success(messages)
        }
    }

    private suspend fun loadUserGroupsCoroutine(
        chat: ChatFragment,
        history: VKApiMessagesHistoryResponse,
        messages: VKList<Message>,
        adapter: MessageAdapter,
        callback: VKApiCallback<String>?,
        usersGroups: KontactUsersGroupsResponse,
        messageMap: HashMap<Int, Message>,
        userIds: ArrayList<Int>,
        groupIds: ArrayList<Int>
    ) {
        withContext(chat.getIoContext(chat)) {
            saveUsersGroupsCoroutine(usersGroups)
        }
        // Starts after saveUsersGroupsCoroutine has returned, so authors are resolved against the
        // saved users and groups.
        withContext(chat.getIoContext(chat)) {
            RealmDatabaseManager.runTransaction({ realm ->
                messageMap.entries.forEach {
                    resolveMessageAuthors(
                        realm,
                        it.value,
                        userIds,
                        groupIds,
                        messageMap,
                        APIManager.getUserId()
                    )
                }
            })
        }
        // Reached only after both IO blocks finish, and runs back in the caller's context.
        onHistoryLoadedWithCallback(chat, history, messages, adapter, callback)
    }

    private fun deleteDraftCoroutine(
        chat: ChatFragment
    ) {
        // The success and error callbacks only log; a failed delete is not retried.
        RealmDatabaseManager.runTransaction(
            {
                deleteDraft(
                    it,
                    chat.peerId2,
                    APIManager.getUserId()
                )
            },
            {
                Log.i("ChatFragment", "Draft successfully deleted")
            },
            {
                Log.e("ChatFragment", "Draft error deleted")
            }
        )
    }

    private fun emojiSelectCoroutine(emoji: String) {
        RealmDatabaseManager.runTransaction(
            {
                saveRecentEmoji(
                    it,
                    emoji,
                    APIManager.getUserId()
                )
            },
            {
                Log.i("ChatFragment", "Success mEmojiListener")
            },
            {
                Log.e("ChatFragment", "Error mEmojiListener")
            }
        )
    }
}
