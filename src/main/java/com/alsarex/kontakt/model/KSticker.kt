/*
 * Describes one sticker: its id, its pack, URLs for three image sizes, an optional animation URL
 * and two flags. A sticker is built in one of four ways. parse reads a few JSON keys. The Sticker
 * constructor picks image URLs by width. The id constructor builds the URLs from fixed patterns.
 * The Parcel constructor restores a sticker written by writeToParcel, and both must keep the same
 * field order.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONException
import org.json.JSONObject

class KSticker() : VKApiModel(), Identifiable {
    var stickerId: Int = 0
    var originalUri: String? = null
    var smallUri: String? = null
    var mediumUri: String? = null
    /**
     * Both flags default to true. parse and the id constructor can leave them untouched, so they
     * keep that value.
     */
    var isVk: Boolean = true
    var isAllowed: Boolean = true
    var packId: Int = 0
    var animationUrl: String? = null

    override fun getId(): Int {
        return this.stickerId
    }

    @Throws(JSONException::class)
    override fun parse(jsonObject: JSONObject): KSticker? {
        this.fields = jsonObject

        if (jsonObject.has("id")) {
            this.stickerId = jsonObject.getInt("id")
        }

        if (jsonObject.has("isVk")) {
            this.isVk = jsonObject.getBoolean("isVk")
        }

        if (jsonObject.has("packId")) {
            this.packId = jsonObject.getInt("packId")
        }

        return this
    }

    /**
     * isVk is forced to true whatever the source is. URLs are chosen by exact width: 128 goes to
     * small, 256 to medium and 512 to original. Other widths are ignored. If two images share a
     * width, the later one wins, and a size with no match stays null.
     */
    constructor(from: Sticker) : this() {
        this.stickerId = from.stickerId
        this.isVk = true
        this.packId = from.productId
        this.isAllowed = from.isAllowed
        this.animationUrl = from.animationUrl

        for (image in from.images) {
            val i = image.width
            if (i == 128) {
                this.smallUri = image.url
            } else if (i == 256) {
                this.mediumUri = image.url
            } else if (i == 512) {
                this.originalUri = image.url
            }
        }
    }

    constructor(stickerId: Int, packId: Int, vk: Boolean, isAnimated: Boolean = false) : this() {
        this.stickerId = stickerId
        this.packId = packId
        this.isVk = vk

        // m - medium
        if (this.isVk) {
            this.originalUri = "$VK_STICKER_BASE_URL-$stickerId-512"
            this.smallUri = "$VK_STICKER_BASE_URL-$stickerId-128"
            this.mediumUri = "$VK_STICKER_BASE_URL-$stickerId-256"
        } else {
            this.originalUri =
                "https://cdn.sticker-host.example/app/stickers/${packId}/${stickerId}.png"
            this.smallUri =
                "https://cdn.sticker-host.example/app/stickers/${packId}/${stickerId}s.png"
            this.mediumUri =
                "https://cdn.sticker-host.example/app/stickers/${packId}/${stickerId}m.png"
        }

        if (isAnimated) {
            this.animationUrl = "$VK_STICKER_ANIMATION_BASE_URL-$stickerId.json"
        }
    }

    /**
     * Each boolean is written as a single 0 or 1 byte. The order must match the Parcel
     * constructor.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(this.stickerId)
        out.writeString(this.originalUri)
        out.writeString(this.mediumUri)
        out.writeString(this.smallUri)
        out.writeByte((if (this.isVk) 1 else 0).toByte())
        out.writeInt(this.packId)
        out.writeByte((if (this.isAllowed) 1 else 0).toByte())
        out.writeString(this.animationUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        this.stickerId = parcel.readInt()
        this.originalUri = parcel.readString()
        this.mediumUri = parcel.readString()
        this.smallUri = parcel.readString()
        this.isVk = parcel.readByte().toInt() != 0
        this.packId = parcel.readInt()
        // isVk counts any nonzero byte as true, but isAllowed needs exactly 1. writeToParcel
        // writes only 0 or 1, so both read back the same.
        this.isAllowed = parcel.readByte().toInt() == 1
        this.animationUrl = parcel.readString()
    }

    /**
     * The companion object itself is the Parcelable creator. newArray returns an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<KSticker> {
        const val MEDIUM_SUFFIX: String = "m"
        const val SMALL_SUFFIX: String = "s"
        const val VK_STICKER_BASE_URL: String = "https://vk.com/sticker/1"
        private const val VK_STICKER_ANIMATION_BASE_URL = "https://vk.com/sticker/3"

        override fun createFromParcel(parcel: Parcel): KSticker {
            return KSticker(parcel)
        }

        override fun newArray(size: Int): Array<KSticker?> {
            return arrayOfNulls<KSticker>(size)
        }
    }
}
