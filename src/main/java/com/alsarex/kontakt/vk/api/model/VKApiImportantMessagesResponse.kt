/*
 * Turns a JSON response into a list of messages, plus lookup maps of the profiles, groups and
 * conversations sent with them. parse fills the three maps first, because each Message is built
 * with the profile and group maps and then given its conversation by peerId. parse fills this
 * instance in place and returns it, so a second call appends to items and overwrites map entries
 * with matching keys. Only items and count are written to a Parcel, in that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class VKApiImportantMessagesResponse : VKApiModel{
    var items: VKList<Message> = VKList()
    var profiles: HashMap<Int, User> = hashMapOf()
    var groups: HashMap<Int, Group> = hashMapOf()
    var conversations: HashMap<Long, Conversation> = hashMapOf()
    /**
     * Total taken from messages.count in the JSON, not from items.size; it stays 0 when that key
     * is absent.
     */
    var count = 0

    constructor()

    override fun describeContents(): Int {
        return 0
    }

    // Only the messages and their count are parcelled; profiles, groups and conversations are not.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
        dest.writeInt(count)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun parse(context: Context?, userId: Int, source: JSONObject): VKApiImportantMessagesResponse {
        super.parse(source)

        // Without a "response" object every field keeps its current value and this is returned
        // unchanged.
        val response = source.optJSONObject("response")
        if (response != null) {
            val messages = response.optJSONObject("messages")
            val jsonProfiles = response.optJSONArray("profiles")
            val jsonGroups = response.optJSONArray("groups")
            val jsonConversations = response.optJSONArray("conversations")

            if (jsonProfiles != null) {
                // This local count shadows the field of the same name, so the loop never touches
                // the parsed total.
                val count = jsonProfiles.length()
                for (i in 0 until count) {
                    val user = User(jsonProfiles.optJSONObject(i))
                    // Profiles with the same id replace earlier ones, so the last one in the array
                    // wins.
                    profiles.put(user.id, user)
                }
            }

            if (jsonGroups != null) {
                val count = jsonGroups.length()
                for (i in 0 until count) {
                    val group = Group(jsonGroups.optJSONObject(i))
                    groups.put(group.id, group)
                }
            }

            if (jsonConversations != null) {
                val count = jsonConversations.length()
                for (i in 0 until count) {
                    val conversation = Conversation(jsonConversations.optJSONObject(i), userId)
                    // Conversations without a peer are stored under key 0, so each such
                    // conversation replaces the previous one.
                    conversations.put(conversation.peer?.peerId ?: 0L, conversation)
                }
            }

            if (messages != null) {
                val jsonItems = messages.optJSONArray("items")
                if(jsonItems != null) {
                    val n = jsonItems.length()
                    for (i in 0 until n) {
                        // The profile and group maps must already be complete here, which is why
                        // they are parsed before the messages.
                        val message = Message(context, jsonItems.optJSONObject(i), profiles, groups, userId)
                        // Gets null when no conversation was parsed under this peerId.
                        message.conversation = conversations.get(message.peerId)
                        items.add(message)
                    }
                }
                // The has check keeps the previous count when the key is missing; a non-numeric
                // value becomes 0 through optInt.
                if(messages.has("count"))
                    count = messages.optInt("count")
            }
        }
        return this
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(context: Context?, userId: Int, source: JSONObject) : super() {
        parse(context, userId, source)
    }

    constructor(parcel: Parcel) : super() {
        // Reads in the same order writeToParcel writes, items then count; a null list keeps the
        // empty default.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
        count = parcel.readInt()
    }


    companion object {

        @JvmField var CREATOR: Parcelable.Creator<VKApiImportantMessagesResponse> = object : Parcelable.Creator<VKApiImportantMessagesResponse> {
            override fun createFromParcel(`in`: Parcel): VKApiImportantMessagesResponse {
                return VKApiImportantMessagesResponse(`in`)
            }

            override fun newArray(size: Int): Array<VKApiImportantMessagesResponse> {
                // Slots are filled with empty instances rather than nulls.
                return Array(size) { VKApiImportantMessagesResponse() }
            }
        }
    }
}
