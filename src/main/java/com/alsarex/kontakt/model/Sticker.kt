/*
 * Represents a sticker attachment made of a product id, a sticker id, two image lists, an allowed
 * flag and an animation URL, built either from JSON or from a Parcel. The JSON constructor first
 * runs the empty constructor, so every field starts at its default, and then overwrites only the
 * fields whose keys are present. writeToParcel and the Parcel constructor share the order int,
 * int, list, list, byte, string, and any new field must go at the same position in both.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

class Sticker : VKAttachments.VKApiAttachment, Parcelable {
    var productId: Int = 0

    var stickerId: Int = 0

    /**
     * Both lists start empty rather than null, and both the Parcel path and the JSON path keep
     * them non-null.
     */
    var images: VKList<Image> = VKList()
    var imagesWithBackground: VKList<Image> = VKList()

    var isAllowed: Boolean = false

    var animationUrl: String = ""




    override fun getId(): Int {
        return stickerId
    }

    override fun getType(): String {
        return "sticker"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.productId)
        dest.writeInt(this.stickerId)
        dest.writeParcelable(this.images, flags)
        dest.writeParcelable(this.imagesWithBackground, flags)
        // The boolean travels as a byte, 1 for true and 0 for false, and the reader treats only 1
        // as true.
        dest.writeByte((if (this.isAllowed) 1 else 0).toByte())
        dest.writeString(this.animationUrl)
    }

    constructor()

    constructor(`in`: Parcel) {
        this.productId = `in`.readInt()
        this.stickerId = `in`.readInt()

        // Both lists are read with VKList's class loader, and a null result falls back to an empty
        // list.
        this.images = `in`.readParcelable<VKList<Image>>(VKList::class.java.classLoader) ?: VKList()
        this.imagesWithBackground = `in`.readParcelable<VKList<Image>>(VKList::class.java.classLoader) ?: VKList()

        this.isAllowed = `in`.readByte().toInt() == 1

        this.animationUrl = `in`.readString() ?: ""
    }

    @Throws(JSONException::class)
    constructor(`object`: JSONObject) : this() {
        // getInt and getBoolean throw JSONException when a present key holds a value they cannot
        // convert, which is why the constructor declares that exception.
        if (`object`.has(FIELD_PRODUCT_ID)) this.productId = `object`.getInt(FIELD_PRODUCT_ID)
        if (`object`.has(FIELD_STICKER_ID)) this.stickerId = `object`.getInt(FIELD_STICKER_ID)

        val imagesArray = `object`.optJSONArray(FIELD_IMAGES)
        val imagesWithBackgroundArray = `object`.optJSONArray(FIELD_IMAGES_WITH_BACKGROUND)

        // A missing or non-array images key leaves the list empty.
        if (imagesArray != null) this.images = VKList(imagesArray, Image::class.java)
        if (imagesWithBackgroundArray != null) this.imagesWithBackground = VKList(
            imagesWithBackgroundArray,
            Image::class.java
        )

        if (`object`.has(FIELD_IS_ALLOWED)) this.isAllowed = `object`.getBoolean(FIELD_IS_ALLOWED)

        if (`object`.has(FIELD_ANIMATION_URL)) this.animationUrl = `object`.getString(FIELD_ANIMATION_URL)
    }

    override fun toAttachmentString(): CharSequence {
        return ""
    }

    companion object {

        private val FIELD_PRODUCT_ID = "product_id"
        private val FIELD_STICKER_ID = "sticker_id"
        private val FIELD_IS_ALLOWED = "is_allowed"
        private val FIELD_IMAGES = "images"
        private val FIELD_IMAGES_WITH_BACKGROUND = "images_with_background"
        private val FIELD_ANIMATION_URL = "animation_url"

        @JvmField
        var CREATOR: Parcelable.Creator<Sticker> = object : Parcelable.Creator<Sticker> {
            override fun createFromParcel(source: Parcel): Sticker {
                return Sticker(source)
            }

            override fun newArray(size: Int): Array<Sticker> {
                return Array(size) { Sticker() }
            }
        }
    }
}
