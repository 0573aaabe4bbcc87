/*
 * Continues loading conversations after the users and groups they refer to have been requested. If
 * nothing comes back, or the request fails, the conversations are shown as they are. Otherwise the
 * users and groups are saved to Realm on the IO dispatcher. Then, on the main dispatcher, the
 * pending id lists are cleared, the conversations in the shared reference are rebuilt, and they
 * are shown. Each path ends in ConversationLoader.showConversations with the same isRefresh flag,
 * adapter and string callback.
 */
package com.alsarex.kontakt.fragment

import android.util.Log
import api.APIManager
import app.adapter.DialogAdapter
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveUser
import app.data.RealmDatabaseManager
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.realm.Realm
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadFromCacheCallback(private val fragment: MessagesFragment,
                            private val userIds: ArrayList<Int>,
                            private val groupIds: ArrayList<Int>,
                            private val conversationsRef: Ref.ObjectRef<List<ConversationWithLastMessage>>,
                            private val isRefresh: Boolean, private val adapter: DialogAdapter,
                            private val callback: VKApiCallback<String>): VKApiCallback<KontactUsersGroupsResponse> {
    override fun success(result: KontactUsersGroupsResponse) {
        // An empty response has nothing to save, so the list is shown at once without starting a
        // coroutine.
        if (result.users.isEmpty() && result.groups.isEmpty()) {
            ConversationLoader.showConversations(isRefresh, adapter, conversationsRef, callback, fragment)
        } else {
            CoroutineScope(fragment.ioDispatcher).launch {
                // Store the loaded users and groups before rebuilding the list on the main thread
                withContext(fragment.ioDispatcher) {
                    RealmDatabaseManager.runTransaction(Realm.Transaction { realm ->
                        saveUsersAndGroups(result, realm)
                    }, null, null)
                }
                withContext(fragment.mainDispatcher) {
                    // The id lists are emptied on the main dispatcher, before the conversations in
                    // the shared reference are rebuilt and shown.
                    userIds.clear()
                    groupIds.clear()
                    ConversationLoader.updateConversations(conversationsRef, fragment)
                    ConversationLoader.showConversations(isRefresh, adapter, conversationsRef, callback, fragment)
                }
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("MessagesFragment", error.message ?: error.toString())
        // On failure the error is only logged, and the list is still shown so loading does not
        // stall.
        ConversationLoader.showConversations(isRefresh, adapter, conversationsRef, callback, fragment)
    }

    private fun saveUsersAndGroups(result: KontactUsersGroupsResponse, realm: Realm) {
        result.users.values.forEach {
            saveUser(realm, it, APIManager.userId)
        }
        result.groups.values.forEach {
            saveGroup(realm, it, APIManager.userId)
        }
    }
}
