package com.alsarex.kontakt.fragment

import app.adapter.ConversationAdapter2
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import ui.callback.EndlessScrollListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markInReadByLastMessage
import app.kontakt.extensions.markOutReadByLastMessage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveMessageSenders
import app.kontakt.extensions.saveConversationWithLastMessage
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectConversationFragment : Fragment() {
    /**
     * Pages the list: each scroll past the end loads the next page with the progress bar shown.
     */
    inner class PagingScrollListener(layoutManager: RecyclerView.LayoutManager?) :
        EndlessScrollListener(layoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
            load(show_progress_bar = true)
        }
    }

    /**
     * Saves the users and groups of a fetched response and then moves the conversation at position
     * to the top. The id lists are refilled as a side effect.
     */
    class UserGroupsCallback(
        private val userIds: ArrayList<Int>,
        private val groupIds: ArrayList<Int>,
        private val message: Message,
        private val fragment: SelectConversationFragment,
        private val adapter: ConversationAdapter2,
        private val position: Int
    ) : VKApiCallback<KontactUsersGroupsResponse> {
        override fun success(result: KontactUsersGroupsResponse) {
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction({ realm ->
                        result.users.forEach {
                            realm.saveUser(it.value, APIManager.getUserId())
                        }

                        result.groups.forEach {
                            realm.saveGroup(it.value, APIManager.getUserId())
                        }
                    }, null, null)
                }

                // Cleared so that only senders still unresolved after the save remain in the
                // lists.
                userIds.clear()
                groupIds.clear()

                // Collect the sender ids of the message again from the saved data
                val realm = openDefaultRealm()
                realm?.apply {
                    resolveMessageSenders(
                        this,
                        message,
                        userIds,
                        groupIds,
                        APIManager.getUserId()
                    )
                }

                if (!realm!!.isClosed)
                    realm.close()

                // Moving the conversation changes the adapter, so it runs on the main thread after
                // the Realm work.
                withContext(Dispatchers.Main) {
                    fragment.moveConversationToTopOf(adapter, position)
                }
            }
        }

        /**
         * The conversation is moved even when the fetch fails, so the list still reorders without
         * sender data.
         */
        override fun fail(error: VKApiExecutionException) {
            fragment.moveConversationToTopOf(adapter, position)
        }
    }

    /**
     * Marks the peer's conversation read up to messageId, for outgoing or incoming messages
     * depending on outgoing.
     */
    private fun saveChangesReadStateToRealm(
        outgoing: Boolean,
        peerId: Int,
        messageId: Int
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                RealmDatabaseManager.runTransaction({ realm ->
                    if (outgoing) {
                        realm.markOutReadByLastMessage(peerId, messageId)
                    } else {
                        realm.markInReadByLastMessage(peerId, messageId)
                    }
                }, {
                    Log.i("SlctCnvrsationFragment", "Success saveChangesReadStateToRealm")
                }, { error ->
                    Log.e(
                        "SlctCnvrsationFragment",
                        "Error saveChangesReadStateToRealm: ${error.message}"
                    )
                    // The fragment may be detached when the error arrives, and getString needs an
                    // attached context.
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.an_error_occurred) + error.message, Toast.LENGTH_SHORT)
                            .show()
                    }
                })
            }
        }
    }

    /**
     * Saves one page of conversations with their users and groups in a single transaction. Null
     * arguments are skipped.
     */
    private fun saveToRealm(
        conversations: List<ConversationWithLastMessage>?,
        users: HashMap<Int, User>?,
        groups: HashMap<Int, Group>?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                RealmDatabaseManager.runTransaction({ realm ->
                    conversations?.forEach {
                        val lastMessage = it.last_message
                        // A conversation without a last message is still saved.
                        if (lastMessage != null) {
                            realm.saveMessage(lastMessage, APIManager.getUserId())
                        }
                        realm.saveConversationWithLastMessage(
                            it,
                            APIManager.getUserId()
                        )
                    }

                    users?.forEach {
                        realm.saveUser(it.value, APIManager.getUserId())
                    }

                    groups?.forEach {
                        realm.saveGroup(it.value, APIManager.getUserId())
                    }
                }, {
                    Log.i("SlctCnvrsationFragment", "Success saveToRealm")
                }, {
                    Log.e("SlctCnvrsationFragment", "Error saveToRealm: ${it.message}")
                    CoroutineScope(Dispatchers.Main).launch {
                        Toast.makeText(activity, getString(R.string.an_error_occurred) + it.message, Toast.LENGTH_SHORT)
                            .show()
                    }
                })
            }
        }
    }
}
