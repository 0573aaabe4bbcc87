/*
 * Parses a search reply whose items are owner records into a VKList and a count, and parcels both,
 * count first and then items.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiGlobalSearchResponse: VKApiModel, android.os.Parcelable {

    var items = VKList<VKApiOwner>()
    var count = 0

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"

        @JvmField
        val CREATOR = object : Parcelable.Creator<VKApiGlobalSearchResponse> {
            override fun newArray(size: Int): Array<VKApiGlobalSearchResponse?> {
                return Array(size) { VKApiGlobalSearchResponse() }
            }

            override fun createFromParcel(source: Parcel): VKApiGlobalSearchResponse {
                return VKApiGlobalSearchResponse(source)
            }

        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    override fun parse(source: JSONObject): VKApiGlobalSearchResponse {
        val jresponse = source.optJSONObject(FIELD_RESPONSE)
        jresponse?.let {
            val jitems = it.optJSONArray(FIELD_ITEMS)
            // When items is missing, the list keeps its previous contents and count below reflects
            // that list, which is 0 for a fresh instance.
            jitems?.let {
                items = VKList(it, VKApiOwner::class.java)
            }
            // count is taken from the parsed list size, so three entries in items give count 3.
            count = items.count
        }
        return this
    }

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor() {}

    constructor(parcel: Parcel) {
        // Reads in the order writeToParcel writes: count first, then the list.
        count = parcel.readInt()
        items = parcel.readParcelable<VKList<VKApiOwner>>(VKList::class.java.classLoader) ?: items
    }

}
