/*
 * Parses a countries reply into a VKList of Country and carries it through a Parcel. parse sets
 * count to the list size, and writeToParcel writes that size first, so the parcel constructor
 * reads it back as count before the list.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Country
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiCountriesResponse : VKApiModel {
    var items: VKList<Country> = VKList()
    var count: Int = 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(items.size)
        writeParcelable(items, flags)
    }

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) : this() {
        this.count = parcel.readInt()
        this.items = parcel.readParcelable(VKList::class.java.classLoader)  ?: this.items
    }

    override fun parse(source: JSONObject): VKApiCountriesResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        response?.let {
            val items     = it.optJSONArray(FIELD_ITEMS)
            // The old list is emptied before being replaced, so when items is absent the result is
            // an empty list and count becomes 0.
            this.items.clear()
            if (items != null)
                this.items = VKList(items, Country::class.java)
            // No count field from the JSON is read; for example, an items array of 3 gives count
            // 3.
            this.count = this.items.size
        }
        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS    = "items"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiCountriesResponse> = object : Parcelable.Creator<VKApiCountriesResponse> {
            override fun createFromParcel(parcel: Parcel): VKApiCountriesResponse {
                return VKApiCountriesResponse(parcel)
            }

            override fun newArray(size: Int): Array<VKApiCountriesResponse> {
                return Array(size) { VKApiCountriesResponse() }
            }
        }
    }
}
