/*
 * Turns a universities API reply into a list of VKApiUniversity objects and a count. parse reads
 * the "items" array of the "response" object into a fresh list. It then sets count from the list
 * size, so count here is the number of entries received.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiUniversity
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiUniversitiesResponse : VKApiModel {

    var items: VKList<VKApiUniversity> = VKList()
    var count: Int = 0

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(items.size)
        dest.writeParcelable(items, flags)
    }

    constructor(parcel: Parcel) {
        count = parcel.readInt()
        // An absent list in the parcel leaves the empty default in place.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
    }

    override fun parse(source: JSONObject): VKApiUniversitiesResponse {
        source.optJSONObject(FIELD_RESPONSE)?.let { response ->
            items.clear()
            response.optJSONArray(FIELD_ITEMS)?.let {
                // The list is replaced by a new one built from the array, not added to.
                items = VKList(it, VKApiUniversity::class.java)
            }
            count = items.size
        }
        return this
    }

    companion object {

        const val FIELD_RESPONSE = "response"
        const val FIELD_ITEMS = "items"

        @JvmField val CREATOR: Parcelable.Creator<VKApiUniversitiesResponse> =
                object : Parcelable.Creator<VKApiUniversitiesResponse> {
                    override fun createFromParcel(input: Parcel): VKApiUniversitiesResponse {
                        return VKApiUniversitiesResponse(input)
                    }

                    override fun newArray(size: Int): Array<VKApiUniversitiesResponse?> {
                        return Array(size) { VKApiUniversitiesResponse() }
                    }
                }
    }
}
