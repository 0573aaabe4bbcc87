/*
 * Collects Group entries and a total count from a JSON reply and moves them through Android
 * parcels. parse builds one Group from each element of "response.items". The parcel holds count
 * and then the whole VKList written as one parcelable, and the Parcel constructor reads them back
 * in that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Group
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiGetGroupsResponse : VKApiModel, Parcelable {

    var items: VKList<Group> = VKList()
    var count: Int = 0

    constructor()

    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, i)
    }

    override fun parse(source: JSONObject): VKApiGetGroupsResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val items = response.optJSONArray(FIELD_ITEMS)
            if (items != null) {
                // Groups are appended to the current list, so parsing twice into one instance
                // keeps the earlier groups. An empty array adds nothing.
                for (idx in 0..items.length() - 1) {
                    val user = items.optJSONObject(idx)
                    this.items.add(Group(user))
                }
            }
            // Count is set only when the key exists. Without it, the value from before parse
            // remains.
            if (response.has(FIELD_COUNT))
                this.count = response.optInt(FIELD_COUNT)
        }
        return this
    }

    constructor(from: JSONObject): super() {
        parse(from)
    }

    constructor(parcel: Parcel) {
        this.count = parcel.readInt()
        this.items = parcel.readParcelable(VKList::class.java.classLoader) ?: this.items
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiGetGroupsResponse> = object : Parcelable.Creator<VKApiGetGroupsResponse> {
            override fun createFromParcel(source: Parcel): VKApiGetGroupsResponse {
                return VKApiGetGroupsResponse(source)
            }

            // Fills the array with empty instances instead of nulls.
            override fun newArray(i: Int): Array<VKApiGetGroupsResponse> {
                return Array(i) { VKApiGetGroupsResponse() }
            }
        }

        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"
        const val FIELD_RESPONSE = "response"
    }
}
