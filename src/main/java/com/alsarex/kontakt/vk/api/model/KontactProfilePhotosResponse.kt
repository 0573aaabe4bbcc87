/*
 * Parses a photo list object, an "items" array and a "count" number, into Photo entries and a
 * total, and carries them through Android Parcels. Unlike the wrapper replies, parse reads these
 * keys directly from the object it is given rather than from a "response" child.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Photo
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class KontactProfilePhotosResponse : VKApiModel {
    /**
     * Set from "count" and not from items.size, so it can report a total larger than the photos
     * held here.
     */
    var count: Int = 0
    var items: VKList<Photo> = VKList()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.count)
        dest.writeParcelable(this.items, flags)
    }

    constructor() {}
    constructor(from: JSONObject) : super() {
        parse(from)
    }

    /**
     * Each call appends to items, so parsing two objects into one instance joins their photos in
     * order.
     */
    override fun parse(response: JSONObject): KontactProfilePhotosResponse {
        val array = response.optJSONArray(FIELD_ITEMS)
        if (array != null) {
            for (i in 0 until array.length()) {
                this.items.add(Photo(array.optJSONObject(i)))
            }
        }
        // The has() check leaves count unchanged when the object has no "count" key.
        if (response.has(FIELD_COUNT)) count = response.optInt(FIELD_COUNT)
        return this
    }

    companion object {
        const val FIELD_RESPONSE = "response"
        const val FIELD_COUNT = "count"
        const val FIELD_ITEMS = "items"

        @JvmField
        var CREATOR: Parcelable.Creator<KontactProfilePhotosResponse?> =
            object : Parcelable.Creator<KontactProfilePhotosResponse?> {
                override fun createFromParcel(source: Parcel): KontactProfilePhotosResponse? {
                    return KontactProfilePhotosResponse(source)
                }

                override fun newArray(size: Int): Array<KontactProfilePhotosResponse?> {
                    return Array<KontactProfilePhotosResponse?>(size) { KontactProfilePhotosResponse() }
                }
            }
    }

    constructor(parcel: Parcel) {
        this.count = parcel.readInt()
        // Falls back to an empty list when the parcel holds null, so items is never null.
        this.items = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
    }
}
