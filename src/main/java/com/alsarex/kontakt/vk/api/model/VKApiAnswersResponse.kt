/*
 * Builds a list of answers from a response JSON object. It first fills id-keyed maps from the
 * profiles and groups arrays, then builds each Answer from its item JSON, those two maps and the
 * Context. next_from and last_viewed are copied only when their keys are present. The object can
 * also be rebuilt from a Parcel, which reads count, items, nextFrom and lastViewed in the same
 * order writeToParcel writes them.
 */
package com.alsarex.kontakt.vk.api.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Answer
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONException
import org.json.JSONObject

class VKApiAnswersResponse : VKApiModel {
    var count: Int = 0
    var items: VKList<Answer> = VKList()
    /**
     * Keyed by User.id; if the profiles array holds the same id twice, the later entry replaces
     * the earlier one.
     */
    var profiles: HashMap<Int, User> = HashMap()
    var groups: HashMap<Int, Group> = HashMap()
    var nextFrom: String? = null
    var lastViewed: Long = 0L

    constructor() {}

    /**
     * Reads in exactly the order writeToParcel writes. If the items parcelable comes back null, an
     * empty VKList is used instead, so items is never null.
     */
    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        var itemsResponse = parcel.readParcelable<VKList<Answer>>(VKList::class.java.getClassLoader())
        if (itemsResponse == null)
            itemsResponse = VKList()
        items = itemsResponse
        nextFrom = parcel.readString()
        lastViewed = parcel.readLong()
    }

    /**
     * Parses while the object is built; with a null context the new instance keeps its default
     * empty values.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(context: Context?, from: JSONObject) {
        parse(context, from)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns this. A null context or a missing response object leaves every field untouched.
     * Items and map entries are only added, never cleared, so calling parse twice on one instance
     * appends the answers a second time.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun parse(context: Context?, source: JSONObject): VKApiAnswersResponse {
        if (context == null)
            return this
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val itemsJSON = response.optJSONArray(FIELD_ITEMS)
            val usersJSON = response.optJSONArray(FIELD_PROFILES)
            val groupsJSON = response.optJSONArray(FIELD_GROUPS)
            if (usersJSON != null) {
                val count = usersJSON.length()
                for (i in 0 until count) {
                    val user = User(usersJSON.optJSONObject(i))
                    this.profiles.put(user.id, user)
                }
            }

            if (groupsJSON != null) {
                val count = groupsJSON.length()
                for (i in 0 until count) {
                    val group = Group(groupsJSON.optJSONObject(i))
                    this.groups.put(group.id, group)
                }
            }
            // Runs after both maps are filled, because each Answer constructor is handed
            // this.profiles and this.groups.
            if (itemsJSON != null) {
                val count = itemsJSON.length()
                for (i in 0 until count) {
                    val answer = Answer(itemsJSON.optJSONObject(i), this.profiles, this.groups, context)
                    items.add(answer)
                }
            }
            // The has() guard keeps any earlier nextFrom when the key is absent, rather than
            // replacing it with the optString result.
            if (response.has(FIELD_NEXT_FROM)) {
                this.nextFrom = response.optString(FIELD_NEXT_FROM)
            }
            if (response.has(FIELD_LAST_VIEWED)) {
                this.lastViewed = response.optLong(FIELD_LAST_VIEWED)
            }
        }

        return this
    }


    /**
     * The field order here must match the Parcel constructor; reordering either side would mix up
     * the values that are read back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
        dest.writeString(nextFrom)
        dest.writeLong(lastViewed)
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_PROFILES = "profiles"
        const val FIELD_GROUPS = "groups"
        const val FIELD_NEXT_FROM = "next_from"
        const val FIELD_LAST_VIEWED = "last_viewed"

        @JvmField var CREATOR: Parcelable.Creator<VKApiAnswersResponse> = object : Parcelable.Creator<VKApiAnswersResponse> {
            override fun createFromParcel(source: Parcel): VKApiAnswersResponse = VKApiAnswersResponse(source)
            override fun newArray(size: Int): Array<VKApiAnswersResponse?> = arrayOfNulls(size)
        }
    }
}
