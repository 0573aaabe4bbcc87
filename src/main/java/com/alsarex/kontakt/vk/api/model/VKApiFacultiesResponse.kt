/*
 * Holds a list of Faculty objects read from the "items" array inside a JSON "response" object,
 * with a count of them, and moves both through a Parcel. parse replaces the list and sets count to
 * its size. writeToParcel writes that size ahead of the list, and the Parcel constructor reads the
 * two back in the same order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Faculty
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiFacultiesResponse : VKApiModel {
    var items = VKList<Faculty>()
    var count = 0

    constructor() {}

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // If the parcel yields null, the empty list from the field initializer is kept.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(items.size)
        dest.writeParcelable(items, flags)
    }

    override fun parse(source: JSONObject): VKApiFacultiesResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val dialogs = response.optJSONArray(FIELD_ITEMS)
            // Clearing before the null check means a response without an items array leaves an
            // empty list and a count of 0, not the previous parse's data.
            items.clear()
            if (dialogs != null) {
                items = VKList<Faculty>(dialogs, Faculty::class.java)
            }
            this.count = items.size
        }
        return this
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<VKApiFacultiesResponse> = object : Parcelable.Creator<VKApiFacultiesResponse> {
            override fun createFromParcel(source: Parcel): VKApiFacultiesResponse {
                return VKApiFacultiesResponse(source)
            }

            override fun newArray(size: Int): Array<VKApiFacultiesResponse> {
                return Array(size) { VKApiFacultiesResponse() }
            }
        }
        const val FIELD_ITEMS = "items"
        const val FIELD_RESPONSE = "response"
    }
}
