/*
 * Turns a conversations JSON reply into Conversation items plus User and Group maps keyed by id,
 * and carries count and items through a Parcel. parse reads the "response" object, fills both
 * maps, then rebuilds items, handing ownerId to each Conversation. Repeated parse calls add to the
 * maps but replace items. The Parcel holds only count then items, so the parcel constructor reads
 * them in that order and leaves both maps empty.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiConversationsResponse : VKApiModel {
    var items: VKList<Conversation> = VKList()
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var count: Int = 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(count)
        writeParcelable(items, flags)
    }

    fun parse(source: JSONObject, ownerId: Int): VKApiConversationsResponse {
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
            // Guarded with has() so an absent key keeps the previous count rather than optInt's
            // default of 0.
            if (it.has("count")) {
                this.count = it.optInt("count")
            }
            // Only a present items array clears the list; if the key is missing, the earlier items
            // stay.
            items?.let {
                this.items.clear()
                (0 until it.length()).forEach { i ->
                    this.items.add(Conversation(it.optJSONObject(i), ownerId))
                }
            }
        }
        return this
    }

    constructor()

    constructor(ownerId: Int, from: JSONObject) {
        parse(from, ownerId)
    }

    constructor(parcel: Parcel) : this() {
        this.count = parcel.readInt()
        // A null from the parcel keeps the empty list set at construction.
        this.items = parcel.readParcelable(VKList::class.java.classLoader) ?: this.items
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiConversationsResponse> = object : Parcelable.Creator<VKApiConversationsResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiConversationsResponse {
                return VKApiConversationsResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiConversationsResponse> {
                return Array(size) { VKApiConversationsResponse() }
            }
        }
    }
}
