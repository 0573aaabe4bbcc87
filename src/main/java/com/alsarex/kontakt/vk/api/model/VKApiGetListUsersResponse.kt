/*
 * Turns the "response.items" array of a JSON reply into User objects plus a total count, and
 * carries both through Android parcels. Parsing and the Parcel constructor each fill the same two
 * fields. writeToParcel writes count first and then the VKList as a single parcelable, and reading
 * must follow that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiGetListUsersResponse : VKApiModel, Parcelable {
    var items: VKList<User> = VKList()
    var count: Int = 0

    constructor()

    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, i)
    }

    override fun parse(source: JSONObject): VKApiGetListUsersResponse {
        val response = (source.optJSONObject(FIELD_RESPONSE))
        if (response != null) {
            val items = response.optJSONArray(FIELD_ITEMS)
            if (items != null) {
                // Each element is passed to User as optJSONObject returns it. The new users are
                // appended after any already held.
                for (idx in 0..items.length() - 1) {
                    val user = items.optJSONObject(idx)
                    val parsedUser = User(user)
                    this.items.add(parsedUser)
                }
            }
            if (response.has(FIELD_COUNT))
                count = response.optInt(FIELD_COUNT)
        }
        return this
    }

    constructor(from: JSONObject): super() {
        parse(from)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // If the parcel holds no list, readParcelable returns null and the empty default list is
        // kept.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiGetListUsersResponse> = object : Parcelable.Creator<VKApiGetListUsersResponse> {
            override fun createFromParcel(source: Parcel): VKApiGetListUsersResponse {
                return VKApiGetListUsersResponse(source)
            }

            // Every slot starts as an empty response rather than null.
            override fun newArray(i: Int): Array<VKApiGetListUsersResponse> {
                return Array(i) { VKApiGetListUsersResponse() }
            }
        }

        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"
        const val FIELD_RESPONSE = "response"
    }
}
