/*
 * Saves one fetched page of chat history to Realm, then passes that page to the chat fragment for
 * display. execute runs two transactions in a fixed order on the fragment's IO context. The first
 * stores the users and groups from the response. The second resolves the authors of each message
 * against the collected user and group ids. Only after that second transaction call returns is
 * chat.onHistoryLoaded given the response, the message list, the adapter and the page offset. Both
 * helpers assert their nullable inputs with !!, so the response, map and id lists must be non-null
 * or a NullPointerException is thrown.
 */
package app.chat

import api.APIManager
import app.chat.holder.MessageAdapter
import app.data.RealmDatabaseManager
import app.kontakt.extensions.resolveMessageAuthors
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveUser
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.KontactUsersGroupsResponse
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import kotlinx.coroutines.withContext

class LoadLastMessageAction(private val chat: ChatFragment,
                             private val usersGroupsResponse: KontactUsersGroupsResponse?,
                             private val messagesResponse: VKApiMessagesHistoryResponse,
                             private val messages: VKList<Message>?,
                             private val adapter: MessageAdapter?,
                             private val offset: Int,
                            private val messagesMap: HashMap<Int, Message>?,
                            private val userIds: ArrayList<Int>?,
                            private val groupIds: ArrayList<Int>?) {
    suspend fun execute() {
        withContext(chat.getIoContext()) {
            // Both callback arguments are null, so nothing is told when the transaction succeeds
            // or fails.
            RealmDatabaseManager.runTransaction(Realm.Transaction { realm: Realm ->
                saveUsersAndGroups(this@LoadLastMessageAction.usersGroupsResponse, realm)
            }, null, null)
        }

        // This is a second, separate transaction, so users and groups are already committed before
        // any message is processed.
        withContext(chat.getIoContext()) {
            RealmDatabaseManager.runTransaction(Realm.Transaction { realm: Realm ->
                saveMessages(this@LoadLastMessageAction.messagesMap, this@LoadLastMessageAction.userIds, this@LoadLastMessageAction.groupIds, realm)
            }, null, null)
            // This runs inside the IO context, not on the main thread, and receives the same
            // offset the action was built with.
            chat.onHistoryLoaded(this@LoadLastMessageAction.messagesResponse, this@LoadLastMessageAction.messages, this@LoadLastMessageAction.adapter, this@LoadLastMessageAction.offset)
        }
    }

    private fun saveUsersAndGroups(usersGroupsResponse: KontactUsersGroupsResponse?, realm: Realm) {
        // Every user is saved under the signed-in account id, so stored rows are keyed to the
        // current account.
        for (user in usersGroupsResponse!!.users.values) {
            realm.saveUser(user, APIManager.userId)
        }

        for (group in usersGroupsResponse.groups.values) {
            realm.saveGroup(group, APIManager.userId)
        }
    }

    private fun saveMessages(messagesMap: HashMap<Int, Message>?, userIds: ArrayList<Int>?, groupIds: ArrayList<Int>?, realm: Realm) {
        for (message in messagesMap!!.values) {
            // The same two id lists and the whole map are passed for each message, and a null list
            // throws here.
            realm.resolveMessageAuthors(message, userIds!!, groupIds!!, messagesMap, APIManager.userId)
        }
    }

}
