/*
 * Turns a message-history JSON reply into Message, Conversation, User and Group objects plus
 * read-position and count fields, and passes part of that state through a Parcel. parse first
 * fills the profiles and groups maps keyed by id, then builds each Message and hands it those maps
 * through setUsers, so the maps must be complete before messages are built. Conversations are
 * parsed last and are kept only when they have a peer. Only items and the five integer counters go
 * into the parcel; profiles, groups and conversations are empty on the receiving side.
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

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*======================================================================
 * Server response on forming of message history.
 * 
 *======================================================================
 */
class VKApiMessagesHistoryResponse(): VKApiModel() {
    /**
     * Replaced on each parse that finds an items array, unlike conversations, profiles and groups,
     * which keep accumulating across calls.
     */
    var items: VKList<Message> = VKList()
    var conversations: VKList<Conversation> = VKList<Conversation>()
    /**
     * Keyed by User.id; when the JSON holds a duplicate id, the later entry overwrites the earlier
     * one.
     */
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var inRead: Int = 0
    var outRead: Int = 0
    var count: Int = 0
    var skipped: Int = 0
    var unread: Int = 0

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(context: Context?, peerID: Int, source: JSONObject): this() {
        // peerID is passed through to every Message and Conversation built from this source.
        parse(context, peerID, source)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun parse(context: Context?, peerID: Int, source: JSONObject): VKApiModel? {
        // Without a context nothing is parsed, and every field keeps its default or previous
        // value.
        if (context == null)
            return this

        val response: JSONObject? = source.optJSONObject("response")
        response?.let {
            val allItems: JSONArray? = response.optJSONArray("items")
            val allDialogs: JSONArray? = response.optJSONArray("conversations")

            val profilesArray = response.optJSONArray("profiles")
            val groupsArray = response.optJSONArray("groups")

            profilesArray?.let {
                for (i in 0 until profilesArray.length()) {
                    val profile: JSONObject = profilesArray.optJSONObject(i)
                    val user = User(profile)
                    profiles[user.id] = user
                }
            }

            groupsArray?.let {
                for (i in 0 until groupsArray.length()) {
                    val groupJson: JSONObject = groupsArray.optJSONObject(i)
                    val group = Group(groupJson)
                    groups[group.id] = group
                }
            }

            // Runs after both maps are filled, so setUsers sees every profile and group from this
            // same response.
            allItems?.let {
                // Clearing here means a second parse replaces the message list rather than
                // appending to it.
                items.clear()
                for (i in 0 until allItems.length()) {
                    val item: JSONObject = allItems.optJSONObject(i)
                    val message = Message(item, peerID)
                    message.setUsers(context, profiles, groups)
                    items.add(message)
                }
            }

            // Absent keys leave the previous values. The optInt calls below get the same effect by
            // passing the current value as the fallback, e.g. a reply without skipped keeps
            // skipped at 0 on a fresh object.
            if (response.has("in_read"))
                inRead = response.optInt("in_read")
            if (response.has("out_read"))
                outRead = response.optInt("out_read")
            count = response.optInt("count", count)
            skipped = response.optInt("skipped", skipped)
            unread = response.optInt("unread", unread)

            allDialogs?.let {
                for (i in 0 until allDialogs.length()) {
                    val item: JSONObject = allDialogs.optJSONObject(i)
                    val dialog = Conversation(item, peerID)
                    // A conversation whose peer came out null is left out, so conversations may
                    // hold fewer entries than the JSON array.
                    if (dialog.peer != null) {
                        conversations.add(dialog)
                    }
                }
            }
        }

        return this
    }

    /*======================================================================
     * Parcel
     *======================================================================
    */
    constructor(parcel: Parcel): this() {
        // Reads must follow writeToParcel's order: items, inRead, outRead, count, skipped, unread.
        // A null list becomes an empty one.
        items = parcel.readParcelable<VKList<Message>>(VKList::class.java.classLoader) ?: VKList()
        inRead = parcel.readInt()
        outRead = parcel.readInt()
        count = parcel.readInt()
        skipped = parcel.readInt()
        unread = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(items, flags)
        dest.writeInt(inRead)
        dest.writeInt(outRead)
        dest.writeInt(count)
        dest.writeInt(skipped)
        dest.writeInt(unread)
    }

    companion object {
        @JvmField var CREATOR: Parcelable.Creator<VKApiMessagesHistoryResponse> = object : Parcelable.Creator<VKApiMessagesHistoryResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiMessagesHistoryResponse = VKApiMessagesHistoryResponse(parcel)
            override fun newArray(size: Int): Array<VKApiMessagesHistoryResponse> = Array(size) { VKApiMessagesHistoryResponse() }
        }
    }
}
