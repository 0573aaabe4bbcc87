/*
 * Turns the "response.items" array of a JSON reply into FavouritePageObject entries through
 * FavouritePageObject.parse, and moves that list through Android parcels. In the parcel the list
 * size comes first, then each entry, and the Parcel constructor reads them back in that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.FavouriteObject
import com.alsarex.kontakt.model.FavouritePageObject
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class VKApiGetFavePagesResponse : VKApiModel, Parcelable {
    var items: ArrayList<FavouritePageObject> = ArrayList()

    constructor()

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(items.size)
        for (item in items) {
            parcel.writeParcelable(item, i)
        }
    }

    override fun parse(source: JSONObject): VKApiGetFavePagesResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            val items = response.optJSONArray("items")
            if (items != null) {
                // Clearing first means a second parse replaces the earlier results instead of
                // adding to them. If the array is missing, the old list is kept.
                this.items.clear()
                for (idx in 0..items.length() - 1) {
                    val item = items.getJSONObject(idx)
                    val parsedItem = FavouritePageObject.parse(item)
                    this.items.add(parsedItem)
                }
            }
        }
        return this
    }

    constructor(from: JSONObject): super() {
        parse(from)
    }

    constructor(parcel: Parcel) {
        val size = parcel.readInt()
        for (idx in 0..size - 1) {
            // Reads exactly size entries. A null entry makes the !! throw, which ends the whole
            // read.
            val item = parcel.readParcelable<FavouritePageObject>(FavouriteObject::class.java.classLoader)!!
            this.items.add(item)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when it rebuilds the object from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<VKApiGetFavePagesResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiGetFavePagesResponse {
            return VKApiGetFavePagesResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiGetFavePagesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
