/*
 * Turns a topics API reply into a list of Topic objects plus the users and groups that created or
 * last updated them. parse builds the topics, then fills the profiles and groups maps keyed by id.
 * Only after both maps are loaded does it link each topic to its owners. Parceling carries the
 * list and a number only, so profiles and groups come back as empty maps.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiTopicsResponse : VKApiModel {

    var items: VKList<Topic> = VKList()
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var count: Int = 0

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(items.size)
        dest.writeParcelable(items, flags)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // A null list in the parcel leaves the empty initialized list in place.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun parse(source: JSONObject): VKApiTopicsResponse {
        source.optJSONObject(FIELD_RESPONSE)?.let { response ->
            val itemsArray = response.optJSONArray(FIELD_ITEMS)
            val profilesArray = response.optJSONArray(FIELD_PROFILES)
            val groupsArray = response.optJSONArray(FIELD_GROUPS)
            // Topics are reset on each parse, while profiles and groups keep adding entries across
            // calls; a repeated id replaces the earlier one.
            items.clear()
            itemsArray?.let {
                for (i in 0 until it.length()) {
                    items.add(Topic(it.optJSONObject(i)))
                }
            }
            profilesArray?.let {
                for (i in 0 until it.length()) {
                    val user = User(it.optJSONObject(i))
                    profiles.put(user.id, user)
                }
            }
            groupsArray?.let {
                for (i in 0 until it.length()) {
                    val group = Group(it.optJSONObject(i))
                    groups.put(group.id, group)
                }
            }
            // Bind Topics
            for (topic in items) {
                // A positive id names a user. Any other value is negated and looked up among
                // groups, so updatedBy -42 reads groups[42]. An id missing from the map leaves the
                // owner null.
                if (topic.updatedBy > 0) {
                    topic.lastCommentOwner = profiles[topic.updatedBy]
                } else {
                    topic.lastCommentOwner = groups[-topic.updatedBy]
                }
                // The creator follows the same rule, so createdBy 7 reads profiles[7].
                if (topic.createdBy > 0) {
                    topic.firstCommentOwner = profiles[topic.createdBy]
                } else {
                    topic.firstCommentOwner = groups[-topic.createdBy]
                }
            }
        }
        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"

        @JvmField val CREATOR: Parcelable.Creator<VKApiTopicsResponse> = object : Parcelable.Creator<VKApiTopicsResponse> {
            override fun createFromParcel(input: Parcel): VKApiTopicsResponse {
                return VKApiTopicsResponse(input)
            }

            override fun newArray(size: Int): Array<VKApiTopicsResponse?> {
                // Fills every slot with an empty instance.
                return Array(size) { VKApiTopicsResponse() }
            }
        }
    }
}
