/*
 * Reads a list of integer ids and a total count from the "response" object of a JSON reply, and
 * parcels them as plain ints. The parcel holds count, then the list size, then each id, and the
 * Parcel constructor reads exactly that sequence. For count 10 with ids [5, 7], the parcel holds
 * 10, 2, 5, 7.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class VKApiGetIdsResponse : VKApiModel, Parcelable {

    var items: ArrayList<Int> = ArrayList()
    var count: Int = 0

    constructor()

    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeInt(count)
        dest.writeInt(items.size)
        for (item in items) {
            dest.writeInt(item)
        }

    }

    override fun parse(source: JSONObject): VKApiGetIdsResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val items = response.optJSONArray(FIELD_ITEMS)
            if (items != null) {
                for (idx in 0..items.length() - 1) {
                    // optInt yields 0 for an element that cannot be read as a number, so such an
                    // entry appears as id 0 instead of being skipped.
                    val user = items.optInt(idx)
                    this.items.add(user)
                }
            }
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
        // The list size is stored apart from count because the code never ties count to the number
        // of ids actually held.
        val size = parcel.readInt()
        this.items.clear()
        for (idx in 0..size - 1) {
            this.items.add(parcel.readInt())
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKApiGetIdsResponse> = object : Parcelable.Creator<VKApiGetIdsResponse> {
            override fun createFromParcel(source: Parcel): VKApiGetIdsResponse {
                return VKApiGetIdsResponse(source)
            }

            override fun newArray(i: Int): Array<VKApiGetIdsResponse> {
                return Array(i) { VKApiGetIdsResponse() }
            }
        }

        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"
        const val FIELD_RESPONSE = "response"
    }
}
