/*
 * Parses a stories-by-id response into a list of Story objects plus lookup maps of the users and
 * groups it references, keyed by id. parse fills profiles and groups before it builds any stories,
 * so each Story receives maps that already hold every profile and group of the response. Only
 * count and items go through the parcel, written and read in that order.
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

class VKApiStoriesGetByIdResponse: VKApiModel {
    var items: KList<Story> = KList()
    /**
     * Keyed by User.id. When two profiles share an id, the later one in the array replaces the
     * earlier.
     */
    var profiles: HashMap<Int, User> = hashMapOf()
    var groups: HashMap<Int, Group> = hashMapOf()
    var count: Int = 0

    /**
     * Delegates to the no-argument constructor so the field defaults apply, then reads count
     * before items to match writeToParcel.
     */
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

    override fun parse(source: JSONObject): VKApiStoriesGetByIdResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            // These locals shadow the fields of the same names, which is why the fields are
            // reached through this. below.
            val items = response.optJSONArray(FIELD_ITEMS)
            val profiles = response.optJSONArray(FIELD_PROFILES)
            val groups = response.optJSONArray(FIELD_GROUPS)
            // optInt with no fallback gives 0 when count is absent or not a number.
            this.count = response.optInt(FIELD_COUNT)
            if (profiles != null) {
                var n = 0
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
                    // Stories are appended, so parsing twice into one instance doubles items.
                    val item = Story(items.optJSONObject(n), this.profiles, this.groups)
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
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"
        const val FIELD_COUNT = "count"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiStoriesGetByIdResponse> = object : Parcelable.Creator<VKApiStoriesGetByIdResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiStoriesGetByIdResponse {
                return VKApiStoriesGetByIdResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiStoriesGetByIdResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
