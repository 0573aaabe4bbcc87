/*
 * Parses a JSON "response" object into a list of FavouriteLink items. Unlike the photo and likers
 * responses, count here is not read from the JSON; it is set from the number of items held after
 * parsing. A Parcel carries count first and then the list, and the Parcel constructor reads them
 * back in that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.FavouriteLink
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiListLinksResponse : VKApiModel {
    var items: VKList<FavouriteLink> = VKList()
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

    override fun parse(source: JSONObject): VKApiListLinksResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val jsonItems = response.optJSONArray(FIELD_ITEMS)
            if (jsonItems != null) {
                val n = jsonItems.length()
                for (i in 0 until n) {
                    // Every element is passed on as optJSONObject returns it, and nothing filters
                    // out entries that are not objects.
                    items.add(FavouriteLink(jsonItems.optJSONObject(i)))
                }
                // Because items is never cleared, the count includes items from earlier parse
                // calls; for example, 3 links followed by 2 more gives 5. It is only updated when
                // an "items" array is present.
                count = items.size
            }
        }
        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiListLinksResponse> = object : Parcelable.Creator<VKApiListLinksResponse> {
            override fun createFromParcel(`in`: Parcel): VKApiListLinksResponse {
                return VKApiListLinksResponse(`in`)
            }

            override fun newArray(size: Int): Array<VKApiListLinksResponse> {
                return Array(size) { VKApiListLinksResponse() }
            }
        }
    }
}
