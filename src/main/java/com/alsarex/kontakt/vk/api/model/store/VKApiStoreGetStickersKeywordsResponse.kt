/*
 * Parses the sticker keyword dictionary response into pairs of words and the stickers they match,
 * and parcels the result. parse walks response.dictionary, builds one WordsStickersPair per entry
 * from its words strings and stickers objects, and appends it to items. count is taken from
 * response.count. The nested WordsStickersPair parcels its two lists as Serializable values and
 * derives its id from them.
 */
package com.alsarex.kontakt.vk.api.model.store

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.KStickerShortInfo
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VKApiStoreGetStickersKeywordsResponse : VKApiModel {
    var items = VKList<WordsStickersPair>()
    var count: Int = 0

    @Throws(JSONException::class)
    constructor(source: JSONObject) {
        parse(source)
    }

    constructor(parcel: Parcel) {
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
            val itemsArray = response.optJSONArray("dictionary")
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    val obj: JSONObject = itemsArray.getJSONObject(i)
                    val wordsArray: JSONArray = obj.getJSONArray("words")
                    val stickersArray: JSONArray = obj.getJSONArray("stickers")
                    val item = WordsStickersPair()
                    val stringItems: ArrayList<String> = arrayListOf()
                    for (y in 0 until wordsArray.length()) {
                        stringItems.add(wordsArray.getString(y))
                    }
                    val stickerItems: ArrayList<KStickerShortInfo> = arrayListOf()
                    for (y in 0 until stickersArray.length()) {
                        val stickerItem = stickersArray.getJSONObject( y )
                        stickerItems.add( KStickerShortInfo( stickerItem ) )
                    }
                    item.words = stringItems
                    item.stickers = stickerItems
                    // items is appended to, not replaced, so calling parse again on the same
                    // instance adds the entries a second time.
                    items.add(item)
                }
            }
            count = response.optInt("count", count)
        }
        return this
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(items, flags)
        out.writeInt(count)
    }

    companion object CREATOR : Parcelable.Creator<VKApiStoreGetStickersKeywordsResponse> {
        override fun createFromParcel(parcel: Parcel): VKApiStoreGetStickersKeywordsResponse {
            return VKApiStoreGetStickersKeywordsResponse(parcel)
        }

        override fun newArray(size: Int): Array<VKApiStoreGetStickersKeywordsResponse?> {
            return arrayOfNulls(size)
        }
    }

    class WordsStickersPair: VKApiModel, Identifiable {
        var words: ArrayList<String> = arrayListOf()
        var stickers: ArrayList<KStickerShortInfo> = arrayListOf()

        constructor()

        constructor(parcel: Parcel) {
            // Reads in the order writeToParcel writes, words and then stickers. A null value, or
            // one that is not an ArrayList, falls back to an empty list.
            words = (parcel.readSerializable() as? ArrayList<String>) ?: arrayListOf()
            stickers = (parcel.readSerializable() as? ArrayList<KStickerShortInfo>) ?: arrayListOf()
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The id is the sum of the two lists' hash codes, which ArrayList computes from its
         * elements, so pairs whose lists hash alike share an id. The Int sum wraps on overflow,
         * for example Int.MAX_VALUE + 1 gives Int.MIN_VALUE.
         */
        override fun getId(): Int {
            return words.hashCode() + stickers.hashCode()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(words)
            parcel.writeSerializable(stickers)
        }

        companion object CREATOR : Parcelable.Creator<WordsStickersPair> {
            override fun createFromParcel(parcel: Parcel): WordsStickersPair {
                return WordsStickersPair(parcel)
            }

            override fun newArray(size: Int): Array<WordsStickersPair?> {
                return arrayOfNulls(size)
            }
        }
    }
}
