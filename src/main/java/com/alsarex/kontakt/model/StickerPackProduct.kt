/*
 * Holds one sticker pack's store listing: the nested StickerPack, text fields, image URLs at
 * several sizes, demo image URLs, an animation URL and purchase and gift flags. Instances come
 * from a JSON object, from a Parcel, or empty from the no-argument constructor. The JSON path
 * fills only the keys that are present, so absent keys keep the defaults declared on the fields.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two
 * must be changed together.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

class StickerPackProduct : VKApiModel, Identifiable {

    var product: StickerPack = StickerPack()
    var description: String = ""
    var author: String = ""
    var photo_35: String = ""
    var photo_70: String = ""
    var photo_140: String = ""
    var photo_296: String = ""
    var photo_592: String = ""
    var background: String = ""
    /**
     * The JSON constructor appends to this list, so it starts empty and ends holding the
     * demo_photos_560 array entries in their order.
     */
    var demo_photos_560: ArrayList<String> = ArrayList()
    var animationUrl: String = ""

    var canPurchase: Boolean = false
    var canGift: Boolean = false

    /**
     * The id comes from the author string's hash code rather than from a numeric field, so it
     * changes whenever author is reassigned.
     */
    override fun getId(): Int {
        return author.hashCode()
    }

    /**
     * Naming the companion object CREATOR exposes it as the static CREATOR field that Android's
     * Parcelable machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<StickerPackProduct> {
        private const val DESCRIPTION = "description"
        private const val AUTHOR = "author"
        private const val CAN_PURCAHSE = "can_purchase"
        private const val CAN_GIFT = "can_gift"
        private const val PHOTO_35 = "photo_35"
        private const val PHOTO_70 = "photo_70"
        private const val PHOTO_140 = "photo_140"
        private const val PHOTO_296 = "photo_296"
        private const val PHOTO_592 = "photo_592"
        private const val BACKGROUND = "background"
        private const val DEMO_PHOTOS_560 = "demo_photos_560"
        private const val ANIMATION_URL = "animation_url"

        override fun createFromParcel(parcel: Parcel): StickerPackProduct {
            return StickerPackProduct(parcel)
        }

        override fun newArray(size: Int): Array<StickerPackProduct?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order matters: product, description, author, the two flags as single bytes (1 or 0),
        // the five photo URLs, background, the demo list, then animationUrl.
        parcel.writeParcelable(product, flags)
        parcel.writeString(description)
        parcel.writeString(author)
        parcel.writeByte((if (canPurchase) 1 else 0).toByte())
        parcel.writeByte((if (canGift) 1 else 0).toByte())
        parcel.writeString(photo_35)
        parcel.writeString(photo_70)
        parcel.writeString(photo_140)
        parcel.writeString(photo_296)
        parcel.writeString(photo_592)
        parcel.writeString(background)
        parcel.writeStringList(demo_photos_560)
        parcel.writeString(animationUrl)
    }

    constructor() : super()

    constructor(parcel: Parcel) {
        // Each read falls back to the field's default when the Parcel yields null. The flag bytes
        // are compared to 1, which matches the 1 or 0 bytes that writeToParcel stores.
        product = parcel.readParcelable(StickerPack::class.java.classLoader) ?: product
        description = parcel.readString() ?: description
        author = parcel.readString() ?: author
        canPurchase = parcel.readByte().toInt() == 1
        canGift = parcel.readByte().toInt() == 1
        photo_35 = parcel.readString() ?: ""
        photo_70 = parcel.readString() ?: ""
        photo_140 = parcel.readString() ?: ""
        photo_296 = parcel.readString() ?: ""
        photo_592 = parcel.readString() ?: ""
        background = parcel.readString() ?: ""
        // createStringArrayList is the reading counterpart of writeStringList.
        demo_photos_560 = parcel.createStringArrayList() ?: demo_photos_560
        animationUrl = parcel.readString() ?: ""
    }

    constructor(jsonObject: JSONObject) : super() {
        // Each key is checked with has first, so a missing key leaves the default instead of
        // throwing. getInt still throws a JSONException when a present value can't be read as a
        // number.
        when {
            jsonObject.has("product") -> {
                val prod = jsonObject.getJSONObject("product")
                product = StickerPack(prod)
            }
        }
        when {
            jsonObject.has(DESCRIPTION) -> {
                description = jsonObject.getString(DESCRIPTION)
            }
        }
        when {
            jsonObject.has(AUTHOR) -> {
                author = jsonObject.getString(AUTHOR)
            }
        }
        when {
            jsonObject.has(CAN_PURCAHSE) -> {
                // The flags are true only for the integer 1, so 0 or any other number gives false.
                canPurchase = jsonObject.getInt(CAN_PURCAHSE) == 1
            }
        }
        when {
            jsonObject.has(CAN_GIFT) -> {
                canGift = jsonObject.getInt(CAN_GIFT) == 1
            }
        }
        when {
            jsonObject.has(PHOTO_35) -> {
                photo_35 = jsonObject.getString(PHOTO_35)
            }
        }
        when {
            jsonObject.has(PHOTO_70) -> {
                photo_70 = jsonObject.getString(PHOTO_70)
            }
        }
        when {
            jsonObject.has(PHOTO_140) -> {
                photo_140 = jsonObject.getString(PHOTO_140)
            }
        }
        when {
            jsonObject.has(PHOTO_296) -> {
                photo_296 = jsonObject.getString(PHOTO_296)
            }
        }
        when {
            jsonObject.has(PHOTO_592) -> {
                photo_592 = jsonObject.getString(PHOTO_592)
            }
        }
        when {
            jsonObject.has(BACKGROUND) -> {
                background = jsonObject.getString(BACKGROUND)
            }
        }
        // optJSONArray returns null when the key is absent or isn't an array, and then the loop is
        // skipped. Entries are appended, so ["a","b"] adds two URLs in that order.
        val jDemos = jsonObject.optJSONArray(DEMO_PHOTOS_560)
        if (jDemos != null) {
            val demosCount = jDemos.length()
            for (i in 0 until demosCount) {
                demo_photos_560.add(jDemos.getString(i))
            }
        }
        when {
            jsonObject.has(ANIMATION_URL) -> {
                animationUrl = jsonObject.getString(ANIMATION_URL)
            }
        }
    }

}
