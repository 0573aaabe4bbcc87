/*
 * Gathers the users and groups in a JSON response into one list of VKApiOwner, together with the
 * count the server reports. For each item, its "type" string decides whether a User or a Group is
 * built. Count goes into the Parcel first and items second, and the Parcel constructor reads them
 * back in the same order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiLikersResponse : VKApiModel {
    var items: VKList<VKApiOwner> = VKList()
    var count = 0

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(`in`: Parcel) {
        count = `in`.readInt()
        // A null list from the Parcel keeps the empty default.
        items = `in`.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun parse(source: JSONObject): VKApiLikersResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val jsonItems = response.optJSONArray(FIELD_ITEMS)
            if (jsonItems != null) {
                val n = jsonItems.length()
                for (i in 0 until n) {
                    val obj = jsonItems.optJSONObject(i)
                    // Entries that are not objects are skipped, and so is any type other than
                    // "profile" or "group"; for example, an item with type "page" adds nothing.
                    if (obj != null) {
                        val type = obj.optString("type")
                        if (type == "profile")
                            items.add(User(obj))
                        else if (type == "group")
                            items.add(Group(obj))
                    }
                }
            }
            // The current count is the fallback, so a missing "count" key keeps 0 on a new
            // instance; the value may differ from items.size.
            count = response.optInt(FIELD_COUNT, count)
        }
        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"

        @JvmField
        var CREATOR: Parcelable.Creator<VKApiLikersResponse> = object : Parcelable.Creator<VKApiLikersResponse> {
            override fun createFromParcel(`in`: Parcel): VKApiLikersResponse {
                return VKApiLikersResponse(`in`)
            }

            override fun newArray(size: Int): Array<VKApiLikersResponse> {
                return Array(size) { VKApiLikersResponse() }
            }
        }
    }
}
