/*
 * Holds a list of Doc items and a total count read from a JSON API reply, and carries both across
 * Android parcels. parse reads the "response" object, and the JSON and Parcel constructors fill
 * the same two fields. writeToParcel and the Parcel constructor must keep the same order: count
 * first, then items.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Doc
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

class VKApiGetDocsResponse : VKApiModel, Parcelable {

    var items: VKList<Doc> = VKList()
    var count: Int = 0

    constructor()

    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, i)
    }

    /**
     * If "response" is missing or is not an object, the instance is unchanged. An "items" array
     * replaces the whole list, while count changes only when its key is present, so a new instance
     * keeps 0.
     */
    override fun parse(source: JSONObject): VKApiGetDocsResponse {
        val response = source.optJSONObject(FIELD_RESPONSE)
        if (response != null) {
            val items = response.optJSONArray(FIELD_ITEMS)
            if (items != null) {
                this.items = VKList(items, Doc::class.java)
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
        // A null read keeps the empty default list.
        this.items = parcel.readParcelable(VKList::class.java.classLoader) ?: this.items
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<VKApiGetDocsResponse> = object : Parcelable.Creator<VKApiGetDocsResponse> {
            override fun createFromParcel(source: Parcel): VKApiGetDocsResponse {
                return VKApiGetDocsResponse(source)
            }

            override fun newArray(i: Int): Array<VKApiGetDocsResponse> {
                return Array(i) { VKApiGetDocsResponse() }
            }
        }

        const val FIELD_ITEMS = "items"
        const val FIELD_COUNT = "count"
        const val FIELD_RESPONSE = "response"
    }
}
