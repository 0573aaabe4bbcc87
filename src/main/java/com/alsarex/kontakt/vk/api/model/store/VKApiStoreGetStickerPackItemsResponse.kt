/*
 * Reads a sticker pack items response from JSON and carries it across Android parcels. Each entry
 * of response.items becomes a KStickersPack built from a StickerPackProduct and is appended to
 * items, while count comes from response.count. writeToParcel and the Parcel constructor move
 * items first and then count.
 */
package com.alsarex.kontakt.vk.api.model.store

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.StickerPackProduct
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

class VKApiStoreGetStickerPackItemsResponse : VKApiModel {
    var items = VKList<KStickersPack>()
    var count: Int = 0

    @Throws(JSONException::class)
    constructor(source: JSONObject) {
        parse(source)
    }

    constructor(parcel: Parcel) {
        // The read order must mirror writeToParcel: the list first, then count. If readParcelable
        // yields null, the empty list from the initializer stays in place.
        items = parcel.readParcelable(VKList::class.java.classLoader) ?: items
        count = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    @Throws(JSONException::class)
    override fun parse(source: JSONObject): VKApiModel {
        val response = source.optJSONObject("response")
        if (response != null) {
            val itemsArray = response.optJSONArray("items")
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    val obj = itemsArray.optJSONObject(i)
                    val item = KStickersPack(StickerPackProduct(obj))
                    items.add(item)
                }
            }
            // The current count is the fallback, so a response without count keeps it, which is 0
            // after a fresh construction.
            count = response.optInt("count", count)
        }
        return this
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(items, flags)
        out.writeInt(count)
    }

    companion object CREATOR : Parcelable.Creator<VKApiStoreGetStickerPackItemsResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiStoreGetStickerPackItemsResponse {
            return VKApiStoreGetStickerPackItemsResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiStoreGetStickerPackItemsResponse?> {
            return arrayOfNulls(size)
        }
    }
}
