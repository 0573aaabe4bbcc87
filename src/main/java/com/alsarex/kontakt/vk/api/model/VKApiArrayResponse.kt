/*
 * Reads the integer array at response.items into items and sets count to the number of values
 * read. It round-trips through a Parcel as a length prefix followed by an int array.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiArrayResponse : VKApiModel {
    var count: Int = 0
    var items: ArrayList<Int> = ArrayList()


    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * The leading int is the list size written by writeToParcel, so count matches the size of the
     * array that readIntArray fills.
     */
    constructor(source: Parcel) {
        count = source.readInt()
        val tempIds = IntArray(count)
        source.readIntArray(tempIds)

        items = ArrayList()
        for (temp in tempIds) {
            items.add(temp)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(items.size)
        dest.writeIntArray(items.toIntArray())
    }

    /**
     * Items are cleared only when a response object exists; otherwise the earlier items and count
     * stay as they were. For an empty array, count is -1 and 0..-1 is an empty range, so nothing
     * is added. count comes from the list size, not from the "count" key.
     */
    override fun parse(source: JSONObject): VKApiArrayResponse {
        val responseJSON = source.optJSONObject(FIELD_RESPONSE)
        if (responseJSON != null) {
            val itemsJSON = responseJSON.optJSONArray(FIELD_ITEMS)
            items.clear()
            if (itemsJSON != null) {
                val count = itemsJSON.length() - 1
                for (i in 0..count) {
                    items.add(itemsJSON.optInt(i))
                }
            }
            this.count = items.size

        }

        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_COUNT = "count"
        const val FIELD_ITEMS = "items"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiArrayResponse> = object : Parcelable.Creator<VKApiArrayResponse> {
            override fun createFromParcel(source: Parcel): VKApiArrayResponse = VKApiArrayResponse(source)
            // Each slot of the array gets a fresh empty instance rather than null.
            override fun newArray(size: Int): Array<VKApiArrayResponse?> = Array(size, { VKApiArrayResponse() })
        }
    }
}
