/*
 * Holds one image's URL and pixel size. The image is filled either from a JSON object or from a
 * Parcel. Keys that are absent from the JSON keep the defaults: an empty URL and a size of zero.
 * The Parcel writer and the Parcel constructor must use the same field order: url, then width,
 * then height.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class Image() : VKApiModel(), Identifiable {
    var url: String = ""
    var width: Int = 0
    var height: Int = 0

    /**
     * Every image returns 0 here, so ids cannot tell two images apart.
     */
    override fun getId(): Int {
        return 0
    }

    /**
     * Each key is read only if it is present. For example, {"url":"a"} gives url "a", width 0 and
     * height 0.
     */
    constructor(jsonObject: JSONObject) : this() {
        if (jsonObject.has(FIELD_URL)) {
            url = jsonObject.optString(FIELD_URL)
        }
        if (jsonObject.has(FIELD_WIDTH)) {
            width = jsonObject.optInt(FIELD_WIDTH)
        }
        if (jsonObject.has(FIELD_HEIGHT)) {
            height = jsonObject.optInt(FIELD_HEIGHT)
        }
    }

    /**
     * This order must match the reads in the Parcel constructor, or the fields shift into one
     * another.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.url)
        parcel.writeInt(this.width)
        parcel.writeInt(this.height)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        // A null string read back becomes "", so url is never null.
        this.url = parcel.readString() ?: ""
        this.width = parcel.readInt()
        this.height = parcel.readInt()
    }

    companion object {
        const val FIELD_URL = "url"
        const val FIELD_WIDTH = "width"
        const val FIELD_HEIGHT = "height"

        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(parcel: Parcel): Image {
                return Image(parcel)
            }

            override fun newArray(size: Int): Array<Image?> {
                // Every slot gets an empty image
                val images: Array<Image?> = arrayOfNulls<Image>(size)
                for (i in 0 until size) {
                    images[i] = Image()
                }
                return images
            }
        }
    }
}
