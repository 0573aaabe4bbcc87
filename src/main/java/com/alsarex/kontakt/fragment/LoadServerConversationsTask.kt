/*
 * Caches a server page of conversations and resolves its peers and message authors against the
 * default Realm. Profiles and groups go into ProfileCache first, so they are stored even when the
 * fragment has no context and the task returns early. Each item is then handled as in the cache
 * path: chat settings pick resolveChatSettingsUsers over resolveConversationPeer, and a last
 * message goes through resolveMessageAuthors and formatActionText. The id lists and maps are
 * created per call and dropped when it ends.
 */
package com.alsarex.kontakt.fragment

import api.APIManager
import app.data.ProfileCache
import app.kontakt.extensions.formatActionText
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.resolveChatSettingsUsers
import app.kontakt.extensions.resolveConversationPeer
import app.kontakt.extensions.resolveMessageAuthors
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiConversationsWithMessageResponse

internal class LoadServerConversationsTask(
    private val response: VKApiConversationsWithMessageResponse,
    private val fragment: MessagesFragment
) {
    fun execute() {
        val userIds = ArrayList<Int>()
        val groupIds = ArrayList<Int>()
        val messages = HashMap<Int, Message>()
        val conversations = HashMap<Int, Conversation>()

        // An empty page marks the end of paging on the fragment.
        if (response.items.isEmpty()) {
            fragment.isEndReached = true
        }

        for ((id, user) in response.profiles) {
            // An id that is already cached is overwritten by the newer profile.
            ProfileCache.users[id] = user
        }
        for ((id, group) in response.groups) {
            ProfileCache.groups[id] = group
        }

        val db = openDefaultRealm()
        val context = fragment.context ?: run {
            if (!db.isClosed) db.close()
            return
        }

        for (res in response.items) {
            val message = res.last_message
            val conversation = res.conversation
            val chatSettings = conversation?.chat_settings
            conversation?.let { conv ->
                if (chatSettings != null) {
                    db.resolveChatSettingsUsers(conv, chatSettings, userIds, groupIds, conversations, APIManager.userId)
                } else {
                    db.resolveConversationPeer(conv, userIds, groupIds, conversations, APIManager.userId)
                }
            }
            if (message != null) {
                db.resolveMessageAuthors(message, userIds, groupIds, messages, APIManager.userId)
                message.formatActionText(context)
            }
        }

        if (!db.isClosed) {
            db.close()
        }
    }

}
