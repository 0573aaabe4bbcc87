/*
 * Parses a JSON "response" object into a list of Photo items and a count taken separately from the
 * "count" key. The count does not depend on how many photos were parsed, so the two can differ. A
 * Parcel carries count first and then the list, and the Parcel constructor reads them back in that
 * order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Photo
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiListPhotosResponse : VKApiModel {
    var items: VKList<Photo> = VKList()
    var count = 0

    constructor()

    /**
     * @param from  JSONObject, that contains response data
     */
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(`in`: Parcel) {
        count = `in`.readInt()
        // Reads in the order writeToParcel writes, count then items; a null list keeps the empty
        // default.
        items = `in`.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun parse(source: JSONObject): VKApiListPhotosResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val jsonItems = response.optJSONArray(FIELD_ITEMS)
            if (jsonItems != null) {
                val n = jsonItems.length()
                for (i in 0 until n) {
                    // Photos are appended without clearing, so calling parse again adds to the
                    // existing list.
                    items.add(Photo(jsonItems.optJSONObject(i)))
                }
            }
            // Count changes only when the key is present, and otherwise keeps its current value; a
            // non-numeric value becomes 0.
            if (response.has(FIELD_COUNT))
                count = response.optInt(FIELD_COUNT)
        }
        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiListPhotosResponse> = object : Parcelable.Creator<VKApiListPhotosResponse> {
            override fun createFromParcel(`in`: Parcel): VKApiListPhotosResponse {
                return VKApiListPhotosResponse(`in`)
            }

            override fun newArray(size: Int): Array<VKApiListPhotosResponse> {
                return Array(size) { VKApiListPhotosResponse() }
            }
        }
    }
}
