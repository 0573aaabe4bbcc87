/*
 * Saves a users-and-groups response on the fragment's IO dispatcher, then resolves the message's
 * senders again from Realm on the calling context, reusing the caller's id lists. The Realm opened
 * for this is closed before returning.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveMessageSenders
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import kotlinx.coroutines.withContext

internal class LoadUserGroupsMessageTask(
    private val fragment: MessagesFragment,
    private val userIds: ArrayList<Int>,
    private val groupIds: ArrayList<Int>,
    private val message: Message,
    private val response: KontactUsersGroupsResponse
) {
    suspend fun execute() {
        // Сначала сохранить всё в Realm
        withContext(fragment.ioDispatcher) {
            SaveUsersGroupsTask(response).execute()
        }
        // Clearing first makes resolveMessageSenders start from empty lists, not from ids gathered
        // earlier.
        userIds.clear()
        groupIds.clear()
        // Затем заново определить отправителей сообщения
        val realm = openDefaultRealm()
        realm.resolveMessageSenders(message, userIds, groupIds, APIManager.userId)
        if (!realm.isClosed) {
            realm.close()
        }
    }
}
