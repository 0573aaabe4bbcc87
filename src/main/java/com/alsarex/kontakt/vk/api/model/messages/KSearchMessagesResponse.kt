/*
 * Builds a message search result from a JSON reply. parse first fills id-keyed maps of users and
 * groups, then builds each Message with those maps and the account id, reads the conversations and
 * the count, and finally pairs every message with the conversation whose peer id matches its own.
 * Only messages, conversations and count go through a Parcel, so profiles, groups and
 * messagesConversations come back empty after a round trip.
 */
package com.alsarex.kontakt.vk.api.model.messages

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONException
import org.json.JSONObject

class KSearchMessagesResponse : VKApiModel {

    var messages: VKList<Message> = VKList()
    /**
     * Keyed by user id; when two profiles share an id, the later one in the array replaces the
     * earlier one.
     */
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var conversations: VKList<Conversation> = VKList()
    /**
     * Holds one entry per message, in the same order as messages, and is filled only at the end of
     * parse.
     */
    var messagesConversations: VKList<ConversationWithLastMessage> = VKList()
    var count: Int = 0

    constructor()

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(context: Context?, accountId: Int, source: JSONObject) {
        parse(context, accountId, source)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun parse(context: Context?, accountId: Int, source: JSONObject): KSearchMessagesResponse {
        super.parse(source)

        // With no "response" object every collection stays empty and count stays 0.
        source.optJSONObject("response")?.let { response ->
            val items = response.optJSONArray("items")
            val profiles = response.optJSONArray("profiles")
            val groups = response.optJSONArray("groups")
            val conversations = response.optJSONArray("conversations")

            profiles?.let {
                (0 until it.length()).forEach { i ->
                    val user = User(it.optJSONObject(i))
                    this.profiles.put(user.id, user)
                }
            }

            groups?.let {
                (0 until it.length()).forEach { i ->
                    val group = Group(it.optJSONObject(i))
                    this.groups.put(group.id, group)
                }
            }

            // This loop must run after the profiles and groups loops, because each Message is
            // handed the already filled maps.
            items?.let {
                (0 until it.length()).forEach{ i ->
                    val message = Message(context, it.optJSONObject(i), this.profiles,
                            this.groups, accountId)
                    this.messages.add(message)
                }
            }

            conversations?.let {
                (0 until it.length()).forEach { i ->
                    val conversation = Conversation(it.optJSONObject(i), accountId)
                    this.conversations.add(conversation)
                }
            }

            if (response.has("count"))
                this.count = response.optInt("count")

            // pair each message with the conversation of its peer, if any
            (0 until messages.size).forEach { i ->
                var conv: Conversation? = null
                // Linear scan where the first match wins. With conversations whose peers are 5 and
                // 7, a message with peerId 7 gets the second one; if none match, conv stays null
                // and the pair is still added.
                for (c in this@KSearchMessagesResponse.conversations) {
                    if (c != null && c.peer != null && c.peer?.peerId == this.messages[i].peerId) {
                        conv = c
                        break
                    }
                }

                this.messagesConversations.add(ConversationWithLastMessage(conv, this.messages[i]))
            }
        }

        return this
    }

    /**
     * Reads in the same order writeToParcel writes: messages, conversations, then count. A null
     * list from the parcel becomes a new empty VKList.
     */
    constructor(parcel: Parcel) {
        messages = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        conversations = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        count = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(messages, flags)
        dest.writeParcelable(conversations, flags)
        dest.writeInt(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<KSearchMessagesResponse> = object : Parcelable.Creator<KSearchMessagesResponse> {
            override fun createFromParcel(source: Parcel): KSearchMessagesResponse {
                return KSearchMessagesResponse(source)
            }

            override fun newArray(size: Int): Array<KSearchMessagesResponse?> {
                // Fills the array with empty instances rather than nulls.
                return Array(size) { KSearchMessagesResponse() }
            }
        }
    }
}
