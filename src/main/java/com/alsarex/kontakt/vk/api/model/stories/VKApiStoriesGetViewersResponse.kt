/*
 * Holds the viewer list of a story reply. parse fills count and items from the reply's "response"
 * object. The Parcel constructor and writeToParcel carry the same two fields between components,
 * written and read in one fixed order.
 */
package com.alsarex.kontakt.vk.api.model.stories

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiStoriesGetViewersResponse : VKApiModel, Parcelable {

    /** Number of story viewers */
    var count: Int = 0
    /** Story viewers */
    var items: VKList<User> = VKList()

    constructor() : super()

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // The read order must match writeToParcel, and a null parcelable falls back to an empty
        // list.
        items = parcel.readParcelable<VKList<User>>(VKList::class.java.classLoader) ?: VKList()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeParcelable(items, flags)
    }

    /**
     * Appends to items without clearing, so parsing twice into one instance repeats entries. A
     * missing "response" leaves both fields as they were.
     */
    override fun parse(source: JSONObject): VKApiStoriesGetViewersResponse {
        source.optJSONObject("response")?.apply {
            optJSONArray("items")?.apply {
                for (i in 0 until length()) {
                    items.add(User(optJSONObject(i)))
                }
            }
            if (has("count"))
                count = optInt("count")
        }
        return this
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<VKApiStoriesGetViewersResponse> = object : Parcelable.Creator<VKApiStoriesGetViewersResponse> {
            override fun createFromParcel(parcel: Parcel) = VKApiStoriesGetViewersResponse(parcel)

            override fun newArray(size: Int): Array<VKApiStoriesGetViewersResponse?> = arrayOfNulls(size)
        }
    }
}
