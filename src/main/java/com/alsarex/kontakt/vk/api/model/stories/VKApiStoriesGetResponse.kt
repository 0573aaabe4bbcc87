/*
 * Parses a stories response whose items are grouped, one inner array per owner, into a list of
 * lists of Story objects, alongside maps of the referenced users and groups keyed by id. parse
 * fills the two maps first, then builds each Story with them while keeping the grouping. The
 * parcel carries count and then the nested items list, in the same order in both directions.
 */
package com.alsarex.kontakt.vk.api.model.stories

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.utils.KList
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class VKApiStoriesGetResponse : VKApiModel {
    /**
     * The outer list has one entry per element of response.items, and each inner list keeps that
     * element's stories in array order. For example, items [[a, b], [c]] gives two inner lists, of
     * sizes 2 and 1.
     */
    var items: KList<KList<Story>> = KList()
    var profiles: HashMap<Int, User> = hashMapOf()
    var groups: HashMap<Int, Group> = hashMapOf()
    var count: Int = 0

    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        items = parcel.readParcelable(KList::class.java.classLoader) ?: KList()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeParcelable(items, flags)
    }

    override fun parse(source: JSONObject): VKApiStoriesGetResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            // Falls back to 0 when count is missing or not numeric. The value is taken as given
            // and is not compared with the number of groups parsed.
            this.count = response.optInt(FIELD_COUNT)
            val items = response.optJSONArray(FIELD_ITEMS)
            val profiles = response.optJSONArray(FIELD_PROFILES)
            val groups = response.optJSONArray(FIELD_GROUPS)
            if (profiles != null) {
                var n = 0
                // Inside each loop a local count shadows the field, which is set above through
                // this.count.
                val count = profiles.length()
                while (n < count) {
                    val user = User(profiles.optJSONObject(n))
                    this.profiles[user.id] = user
                    ++n
                }
            }
            if (groups != null) {
                var n = 0
                val count = groups.length()
                while (n < count) {
                    val group = Group(groups.optJSONObject(n))
                    this.groups[group.id] = group
                    ++n
                }
            }
            if (items != null) {
                var n = 0
                val count = items.length()
                while (n < count) {
                    val item: KList<Story> = KList()
                    // Each element of items must itself be an array of story objects. The stories
                    // of this element are collected into one inner list before that list is
                    // appended.
                    val ownerStories = items.optJSONArray(n)
                    var y = 0
                    val storyCount = ownerStories.length()
                    while (y < storyCount) {
                        val story = Story(ownerStories.optJSONObject(y), this.profiles, this.groups)
                        item.add(story)
                        ++y
                    }
                    this.items.add(item)
                    ++n
                }
            }
        }
        return this
    }

    constructor()
    constructor(from: JSONObject) {
        parse(from)
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiStoriesGetResponse> = object : Parcelable.Creator<VKApiStoriesGetResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiStoriesGetResponse {
                return VKApiStoriesGetResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiStoriesGetResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
