/*
 * Reads a product listing from a VK reply: the "response" object's count and its items array,
 * which VKList turns into Product objects. Parcels hold count first and then the items list, and
 * both the constructor and writeToParcel keep that order.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.model.Product
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONException
import org.json.JSONObject

class VKApiProductGetResponse : VKApiModel {
    var items: VKList<Product> = VKList()
    var count: Int = 0

    constructor()

    @Throws(JSONException::class)
    constructor(from: JSONObject) {
        parse(from)
    }

    constructor(parcel: Parcel) : this() {
        count = parcel.readInt()
        // The non-null assertion makes a parcel holding a null list throw here instead of keeping
        // the empty default.
        items = parcel.readParcelable(VKList::class.java.classLoader)!!
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeParcelable(items, flags)
    }

    @Throws(JSONException::class)
    override fun parse(source: JSONObject): VKApiProductGetResponse {
        val response = source.optJSONObject("response")
        if (response != null) {
            // getInt throws JSONException when "count" is missing or not numeric, while a missing
            // items array just keeps the previous list.
            count = response.getInt("count")
            val itemsArray = response.optJSONArray("items")
            if (itemsArray != null)
                items = VKList(itemsArray, Product::class.java)
        }
        return this
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
     * up when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<VKApiProductGetResponse> {
        override fun createFromParcel(parcel: Parcel) = VKApiProductGetResponse(parcel)

        override fun newArray(size: Int) = arrayOfNulls<VKApiProductGetResponse?>(size)
    }
}
