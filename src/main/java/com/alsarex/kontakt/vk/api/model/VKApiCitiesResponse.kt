/*
 * Holds a page of City objects built from response.items, together with the count value from the
 * server. It round-trips through a Parcel as count followed by the VKList.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.City
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class VKApiCitiesResponse : VKApiModel {
    var count: Int = 0
    var items: VKList<City> =  VKList()

    constructor()

    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * If the parcelable read back is null, the initial empty VKList is kept, so items is never
     * null.
     */
    constructor(source: Parcel) {
        count = source.readInt()
        var itemsData = source.readParcelable<VKList<City>>(VKList::class.java.classLoader)
        if (itemsData != null) {
            items = itemsData
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * count is written as parsed, so after unparceling it is still the server's total, not the
     * list length.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    /**
     * Items are cleared only when a response object exists, so a source without one leaves the
     * earlier list in place. count is kept when its key is absent: a response with three items and
     * no count key leaves a new instance with count 0 and three cities.
     */
    override fun parse(source: JSONObject): VKApiCitiesResponse {
        val responseJSON = source.optJSONObject("response")
        if (responseJSON != null) {
            val jsons = responseJSON.optJSONArray(FIELD_ITEMS)
            items.clear()
            if (jsons != null) {
                // This local count is only the array length used as the loop bound; it does not
                // change the count property.
                val count = jsons.length()
                for (i in 0 until count) {
                    val city = City(jsons.optJSONObject(i))
                    items.add(city)
                }
            }
            if (responseJSON.has("count")) {
                this.count = responseJSON.optInt("count")
            }
        }

        return this
    }

    companion object {
        const val FIELD_ITEMS = "items"

        @JvmField val CREATOR: Parcelable.Creator<VKApiCitiesResponse> = object : Parcelable.Creator<VKApiCitiesResponse> {
            override fun createFromParcel(source: Parcel): VKApiCitiesResponse = VKApiCitiesResponse(source)
            // newArray fills every slot with an empty instance instead of null.
            override fun newArray(size: Int): Array<VKApiCitiesResponse?> = Array(size, {VKApiCitiesResponse()})
        }
    }
}
