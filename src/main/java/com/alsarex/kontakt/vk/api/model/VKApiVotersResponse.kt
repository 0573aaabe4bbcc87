/*
 * Turns a poll voters reply into the list of voting users and their count. Unlike the other
 * replies, "response" here is an array, and parse reads only the "users" object of its first
 * element. Items and count are each replaced only when present, so missing fields keep their
 * earlier values.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiVotersResponse : VKApiModel {

    var items: VKList<User> = VKList()
    var count: Int = 0

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // If no list was written, the initialized empty list is kept.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun parse(source: JSONObject): VKApiVotersResponse {
        // The chain yields null and the instance stays unchanged in three cases: "response" is not
        // an array, the array is empty, or its first element has no "users" object.
        source.optJSONArray(FIELD_RESPONSE)?.optJSONObject(0)?.optJSONObject(FIELD_USERS)?.let { users ->
            users.optJSONArray(FIELD_ITEMS)?.let {
                items = VKList(it, User::class.java)
            }
            if (users.has(FIELD_COUNT)) {
                count = users.optInt(FIELD_COUNT)
            }
        }
        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_USERS = "users"
        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"

        @JvmField val CREATOR: Parcelable.Creator<VKApiVotersResponse> = object : Parcelable.Creator<VKApiVotersResponse> {
            override fun createFromParcel(input: Parcel): VKApiVotersResponse {
                return VKApiVotersResponse(input)
            }

            override fun newArray(size: Int): Array<VKApiVotersResponse?> {
                return Array(size) { VKApiVotersResponse() }
            }
        }
    }
}
