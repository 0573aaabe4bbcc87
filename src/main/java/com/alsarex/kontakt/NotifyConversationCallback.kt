/*
 * Handles the result of a users-and-groups request. On success it stores the returned users and
 * groups and marks a message viewed in one Realm transaction, copies them into the caller's maps,
 * then runs the callback. On failure it logs the error and still launches the callback, so the
 * callback is run on either outcome. The maps belong to the caller and are changed in place.
 */
package com.alsarex.kontakt

import android.util.Log
import api.APIManager
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import app.data.RealmDatabaseManager
import app.kontakt.extensions.markViewed
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveUser
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotifyConversationCallback(
    private val app: App,
    private val users: HashMap<Int, User>,
    private val groups: HashMap<Int, Group>,
    private val callback: () -> Unit,
    private val message: Message,
    private val id: Long
) : VKApiCallback<KontactUsersGroupsResponse> {

    override fun success(result: KontactUsersGroupsResponse) {
        app.ioScope.launch {
            // Nothing to store when the response has neither users nor groups
            if (result.users.isEmpty() && result.groups.isEmpty()) {
                callback()
                return@launch
            }
            withContext(app.ioDispatcher) {
                RealmDatabaseManager.runTransaction({ realm ->
                    for (i in result.users) {
                        realm.saveUser(user = i.value, myId = APIManager.getUserId())
                    }
                    for (i in result.groups) {
                        realm.saveGroup(group = i.value, myId = APIManager.getUserId())
                    }
                    realm.markViewed(
                        messageId = message.messageId,
                        peerId = id,
                        currentUserId = APIManager.getUserId()
                    )
                }, null, null)
            }
            // Entries are copied into the caller's maps only after the transaction call returns,
            // so the callback sees them, and keys already present are overwritten.
            for (i in result.users) {
                users[i.key] = i.value
            }
            for (i in result.groups) {
                groups[i.key] = i.value
            }
            callback()
        }
    }

    override fun fail(error: VKApiExecutionException) {
        Log.e("Application", error.message ?: error.toString())
        // The callback is launched in ioScope, the same scope the success path uses.
        app.ioScope.launch {
            callback()
        }
    }
}
