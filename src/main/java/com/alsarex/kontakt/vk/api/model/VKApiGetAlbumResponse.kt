/*
 * Keeps a single Album built from the first element of the "items" array in a JSON "response"
 * object, and passes it through a Parcel as a nullable Parcelable. album stays null when the
 * response object is missing, when its count is 0 or absent, or when it has no items array.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Album
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONArray
import org.json.JSONObject

class VKApiGetAlbumResponse : VKApiModel {
    var album: Album? = null

    constructor() { }

    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) {
        album = parcel.readParcelable(Album::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(album, flags)
    }

    override fun parse(source: JSONObject): VKApiGetAlbumResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            val count: Int = response.optInt(FIELD_COUNT, 0)
            // A count of 0, whether sent or supplied by the default, ends parsing before items is
            // read, even if an items array exists.
            if (count == 0) return this
            val items: JSONArray = response.optJSONArray(FIELD_ITEMS) ?: return this
            // only the first album of the list is kept
            val album: JSONObject = items.optJSONObject(0)
            this.album = Album(album)
        }
        return this
    }

    /**
     * The companion object itself serves as the Parcelable creator, and the slots from newArray
     * are all null.
     */
    companion object CREATOR: Parcelable.Creator<VKApiGetAlbumResponse> {
        private const val FIELD_ITEMS: String = "items"
        private const val FIELD_COUNT: String = "count"

        override fun createFromParcel(parcel: Parcel): VKApiGetAlbumResponse {
            return VKApiGetAlbumResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiGetAlbumResponse?> {
            return arrayOfNulls(size)
        }
    }
}
