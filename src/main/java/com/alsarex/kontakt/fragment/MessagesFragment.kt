package com.alsarex.kontakt.fragment

import android.util.Log
import api.APIManager
import app.adapter.DialogAdapter
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deleteMessage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.saveConversation
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.updateLastMessage
import app.kontakt.extensions.resolveMessageAuthors
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.LongPollUpdate
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.VKApiConversationsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import io.realm.Realm
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagesFragment {
    /**
     * This is shared by the creation transaction. Its log text reads onMessageSetFlagEvent even
     * though it is used for new conversations.
     */
    object LogSuccessAction : Function0<Unit> {
        override fun invoke() {
            Log.i("MessagesFragment", "Success onMessageSetFlagEvent")
        }
    }

    object LogErrorAction : Function1<Throwable, Unit> {
        override fun invoke(p1: Throwable) {
            Log.e("MessagesFragment", "Error onMessageSetFlagEvent: "+p1.message)
        }
    }

    class SetFlagNotifyCoroutine(
        val dialogAdapter: DialogAdapter,
        val position: Int
    ) {
        /**
         * RecyclerView notifications must be sent from the main thread, so the caller must run
         * this there.
         */
        suspend fun run() {
            dialogAdapter.notifyItemChanged(position)
        }
    }

    class MessageCreatedCoroutine(
        val fragment: MessagesFragment,
        val conversation: Conversation,
        val message: Message,
        val response: VKApiConversationsResponse,
        val ref: Ref.ObjectRef<*>,
        val dialogAdapter: DialogAdapter,
    ) {
        suspend fun run() {
            // Realm writes go to the IO dispatcher. The adapter update below starts only after
            // this block returns.
            withContext(getIoDispatcher(fragment)) {
                RealmDatabaseManager.runTransaction(
                    Realm.Transaction {
                        saveConversation(it, true, conversation, message.peerId, APIManager.getUserId())
                        // The profiles and groups from the response are copied into lists first,
                        // then each is saved inside the same transaction as the conversation.
                        val profileList: ArrayList<User> = ArrayList(response.profiles.values)
                        for (u: User in profileList) {
                            saveUser(it, u, APIManager.getUserId())
                        }
                        val groupList: ArrayList<Group> = ArrayList(response.groups.values)
                        for (g: Group in groupList) {
                            saveGroup(it, g, APIManager.getUserId())
                        }
                    },
                    LogSuccessAction,
                    LogErrorAction
                )
            }
            // Back on the main dispatcher because handleNewConversation touches the adapter, which
            // RecyclerView requires on the main thread.
            withContext(getMainDispatcher(fragment)) {
                handleNewConversation(
                    message,
                    ref,
                    dialogAdapter,
                    fragment,
                    ConversationWithLastMessage(
                        conversation,
                        message,
                    )
                )
            }
        }
    }

    class SetFlagSaveCoroutine(
        val update: LongPollUpdate,
        val message: Message,
        val response: VKApiMessagesHistoryResponse
    ) {

        /**
         * This is the same transaction as in ReplacementFlagHistoryCallback, but with no
         * dispatcher switch, so it runs in the caller's context.
         */
        suspend fun run() {
            RealmDatabaseManager.runTransaction(
                Realm.Transaction {
                    deleteMessage(it, update.messageId, APIManager.getUserId())
                    updateLastMessage(it, message, APIManager.getUserId())
                    saveMessage(it, message, APIManager.getUserId())
                    val profileList: ArrayList<User> = ArrayList(response.profiles.values)
                    for (u: User in profileList) {
                        saveUser(it, u, APIManager.getUserId())
                    }
                    val groupList: ArrayList<Group> = ArrayList(response.groups.values)
                    for (g: Group in groupList) {
                        saveGroup(it, g, APIManager.getUserId())
                    }
                },
                SetFlagSuccessLogger,
                SetFlagErrorLogger
            )
        }

        object SetFlagSuccessLogger : Function0<Unit> {
            override fun invoke() {
                Log.i("MessagesFragment", "Success onMessageSetFlagEvent")
            }
        }

        object SetFlagErrorLogger : Function1<Throwable, Unit> {
            override fun invoke(p1: Throwable) {
                Log.e("MessagesFragment", "Error onMessageSetFlagEvent: "+p1.message)
            }
        }
    }

    class ReplacementFlagHistoryCallback(
        private val fragment: MessagesFragment,
        private val conversationId: Long,
        private val dialogAdapter: DialogAdapter,
        private val position: Int,
        private val update: LongPollUpdate,
    ) : com.vk.api.sdk.VKApiCallback<com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse> {
        override fun success(response: com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse) {
            // Only the first history item is used, and it becomes the conversation's last message.
            // An empty history deletes the dialog locally instead.
            val message = response.items.firstOrNull() as Message?
            if (message != null) {
                fragment.uiScope.launch {
                    withContext(getIoDispatcher(fragment)) {
                        // Delete, last-message update and save share one transaction, with
                        // profiles and groups, so the row's authors are written together with the
                        // message.
                        RealmDatabaseManager.runTransaction(
                            Realm.Transaction {
                                val messageId = update.messageId
                                // Delete messages from Realm
                                deleteMessage(it, messageId, APIManager.getUserId())
                                // Update conversation with new last_message field
                                updateLastMessage(it, message, APIManager.getUserId())
                                // The save runs after the delete, so a fetched message with the
                                // same id as update.messageId is written back, not removed.
                                saveMessage(it, message, APIManager.getUserId())
                                val profileList: ArrayList<User> = ArrayList(response.profiles.values)
                                for (u: User in profileList) {
                                    saveUser(it, u, APIManager.getUserId())
                                }
                                val groupList: ArrayList<Group> = ArrayList(response.groups.values)
                                for (g: Group in groupList) {
                                    saveGroup(it, g, APIManager.getUserId())
                                }
                            },
                            ReplacementFlagSuccessLogger,
                            ReplacementFlagErrorLogger
                        )
                    }
                    val userNeededList = arrayListOf<Int>()
                    val groupNeededList = arrayListOf<Int>()
                    val membersConversationIds = hashMapOf<Int, Message>()
                    openDefaultRealm().use { realm ->
                        resolveMessageAuthors(realm, message, userNeededList, groupNeededList, membersConversationIds, APIManager.getUserId())
                    }

                    // The position is the one captured when the request was built. Only
                    // ConversationWithLastMessage rows get the new message, but the row is redrawn
                    // either way.
                    val conversation = dialogAdapter.activeConversations[position]
                    if (conversation is ConversationWithLastMessage) {
                        conversation.last_message = message
                    }
                    dialogAdapter.notifyItemChanged(position)
                }
            } else {
                deleteDialog(fragment, conversationId)
            }
        }
        /**
         * On failure nothing is written and the row keeps its current state.
         */
        override fun fail(error: com.vk.api.sdk.exceptions.VKApiExecutionException) {
        }
        object ReplacementFlagSuccessLogger : Function0<Unit> {
            override fun invoke() {
                Log.i("MessagesFragment", "Success onMessageSetFlagEvent")
            }
        }

        object ReplacementFlagErrorLogger : Function1<Throwable, Unit> {
            override fun invoke(p1: Throwable) {
                Log.e("MessagesFragment", "Error onMessageSetFlagEvent: "+p1.message)
            }
        }

    }
}
