/*
 * Parses a conversations reply whose items carry their last message, keeping User and Group maps
 * keyed by id plus total and unread counts, and carries count, unread_count and items through a
 * Parcel. parse fills both maps before building items, because each ConversationWithLastMessage
 * receives those same maps along with the context and ownerId. Repeated parse calls add to the
 * maps but replace items. The Parcel order is count, unread_count, items, and the parcel
 * constructor must read in that same order.
 */
package com.alsarex.kontakt.vk.api.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiConversationsWithMessageResponse : VKApiModel {
    var items: VKList<ConversationWithLastMessage> = VKList()
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var count: Int = 0
    var unread_count: Int = 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(count)
        writeInt(unread_count)
        writeParcelable(items, flags)
    }

    fun parse(context: Context?, source: JSONObject, ownerId: Int): VKApiConversationsWithMessageResponse {
        // Without a context nothing is parsed, and every field keeps its current value.
        if (context == null)
            return this

        val response = source.optJSONObject("response")
        response?.let {
            val profilesA = it.optJSONArray("profiles")
            val groupsA   = it.optJSONArray("groups")
            val items     = it.optJSONArray("items")
            val profiles = profilesA?.let {
                (0 until it.length()).map { i ->
                    User(it.optJSONObject(i))
                }
            }
            val groups = groupsA?.let {
                (0 until it.length()).map { i ->
                    Group(it.optJSONObject(i))
                }
            }
            profiles?.forEach {
                this.profiles[it.id] = it
            }
            groups?.forEach {
                this.groups[it.id] = it
            }
            if (it.has("count")) {
                this.count = it.optInt("count")
            }
            // Like count, an absent key keeps the previous value instead of falling to 0.
            if (it.has("unread_count")) {
                this.unread_count = it.optInt("unread_count")
            }
            // Must run after the maps are filled, or the conversations would receive maps missing
            // this reply's users and groups.
            items?.let {
                this.items.clear()
                (0 until it.length()).forEach { i ->
                    this.items.add(ConversationWithLastMessage(context, it.optJSONObject(i), this.profiles, this.groups, ownerId))
                }
            }
        }
        return this
    }

    constructor()

    constructor(context: Context?, ownerId: Int, from: JSONObject) {
        parse(context, from, ownerId)
    }

    constructor(parcel: Parcel) : this() {
        this.count = parcel.readInt()
        this.unread_count = parcel.readInt()
        // A null parcel entry yields a fresh empty list.
        this.items = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiConversationsWithMessageResponse> = object : Parcelable.Creator<VKApiConversationsWithMessageResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiConversationsWithMessageResponse {
                return VKApiConversationsWithMessageResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiConversationsWithMessageResponse> {
                // The element type is non-null, so each slot holds an empty instance.
                return Array(size) { VKApiConversationsWithMessageResponse() }
            }
        }
    }
}
