/*
 * Parses a stories payload into a count, nested story lists and id-keyed user and group maps, and
 * parcels only the count and the stories. parse fills profiles and groups before items because
 * each Story is built with those two maps, so moving the items loop ahead of them would hand every
 * story empty lookups. A restored instance therefore has empty profiles and groups.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.utils.KList
import com.vk.sdk.api.model.VKApiModel
import java.util.HashMap
import org.json.JSONObject

class KontactProfileStoriesResponse : VKApiModel, Parcelable {

    var count: Int = 0
    /**
     * Outer list has one entry per element of the items array, and each entry is an inner list of
     * stories.
     */
    var items: KList<KList<Story>> = KList()
    /**
     * Keyed by user id; a repeated id keeps the last user parsed.
     */
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()

    constructor() : super()

    constructor(from: JSONObject) : super() {
        parse(from)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    override fun parse(response: JSONObject): KontactProfileStoriesResponse {

        val mItems = response.optJSONArray(FIELD_ITEMS)
        val mUsers = response.optJSONArray(FIELD_PROFILES)
        val mGroups = response.optJSONArray(FIELD_GROUPS)
        count = response.optInt("count")

        if (mUsers != null) {
            // 0..(length - 1) is an empty range for a zero-length array, so an empty profiles
            // array adds nothing.
            for (i in 0..(mUsers.length() - 1)) {
                val u = User(mUsers.optJSONObject(i))
                profiles[u.id] = u
            }
        }

        if (mGroups != null) {
            for (i in 0..(mGroups.length() - 1)) {
                val g = Group(mGroups.optJSONObject(i))
                groups[g.id] = g
            }
        }

        if (mItems != null) {
            // Each element of items is itself a JSON array; for [[a, b], [c]] this builds two
            // inner lists of sizes 2 and 1.
            for (i in 0..(mItems.length() - 1)) {
                val stories = KList<Story>()
                val storiesJson = mItems.optJSONArray(i)

                for (f in 0..(storiesJson.length() - 1)) {
                    stories.add(Story(storiesJson.optJSONObject(f), profiles, groups))
                }
                items.add(stories)
            }
        }

        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_GROUPS = "groups"
        const val FIELD_PROFILES = "profiles"

        @JvmField
        var CREATOR: Parcelable.Creator<KontactProfileStoriesResponse> = object : Parcelable.Creator<KontactProfileStoriesResponse> {
            override fun createFromParcel(source: Parcel): KontactProfileStoriesResponse {
                return KontactProfileStoriesResponse(source)
            }

            override fun newArray(size: Int): Array<KontactProfileStoriesResponse?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads in the order writeToParcel writes, count then items; a null items read falls back to
     * an empty list.
     */
    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        items = parcel.readParcelable<KList<KList<Story>>>(KList::class.java.classLoader) ?: KList()
    }
}
