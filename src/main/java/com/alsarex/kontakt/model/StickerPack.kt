/*
 * Describes a sticker pack: a product id and type, purchased and active flags, a title, lists of
 * stickers, icons and previews, and an animation flag. It is built from a JSON object, where the
 * stickers array becomes a VKList of Sticker and the icon and preview arrays become lists of
 * Image. It can also be rebuilt from a Parcel. Write and read follow the sequence int, string,
 * byte, byte, string, list, list, list, byte, so both sides must change together.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

class StickerPack : VKApiModel, Identifiable, Parcelable {
    var productId: Int = 0
    var productType: String = ""
    var purchased: Boolean = false
    var active: Boolean = false
    var title: String = ""

    var stickers: VKList<Sticker> = VKList()
    var icons: VKList<Image> = VKList()
    var previews: VKList<Image> = VKList()

    var hasAnimation: Boolean = false

    /**
     * The pack's identity is productId, the same number the JSON constructor reads from the id
     * key.
     */
    override fun getId(): Int {
        return this.productId
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.productId)
        dest.writeString(this.productType)
        // Both flags go as single bytes, 1 or 0, and are read back in the same order with
        // purchased first.
        dest.writeByte((if (this.purchased) 1 else 0).toByte())
        dest.writeByte((if (this.active) 1 else 0).toByte())
        dest.writeString(this.title)
        dest.writeParcelable(this.stickers, flags)
        dest.writeParcelable(this.icons, flags)
        dest.writeParcelable(this.previews, flags)
        dest.writeByte((if (this.hasAnimation) 1 else 0).toByte())
    }

    constructor()

    constructor(`in`: Parcel) {
        this.productId = `in`.readInt()
        this.productType = `in`.readString() ?: ""
        this.purchased = `in`.readByte().toInt() == 1
        this.active = `in`.readByte().toInt() == 1
        this.title = `in`.readString() ?: ""
        // On a null read the property keeps the empty list it was initialised with, because the
        // property initialisers run before this constructor body.
        this.stickers = `in`.readParcelable<VKList<Sticker>>(VKList::class.java.classLoader)
            ?: stickers
        this.icons = `in`.readParcelable<VKList<Image>>(VKList::class.java.classLoader)
            ?: icons
        this.previews = `in`.readParcelable<VKList<Image>>(VKList::class.java.classLoader)
            ?: previews
        this.hasAnimation = `in`.readByte().toInt() == 1
    }

    @Throws(JSONException::class)
    constructor(`object`: JSONObject) : this() {
        if (`object`.has(FIELD_ID)) this.productId = `object`.optInt(FIELD_ID)
        if (`object`.has(FIELD_TYPE)) this.productType = `object`.optString(FIELD_TYPE) ?: ""
        // Here purchased and active arrive as integers, so 1 gives true and 0 or any other number
        // gives false. has_animation must convert to a boolean, or getBoolean throws.
        if (`object`.has(FIELD_PURCHASED)) this.purchased = `object`.getInt(FIELD_PURCHASED) == 1
        if (`object`.has(FIELD_ACTIVE)) this.active = `object`.getInt(FIELD_ACTIVE) == 1
        if (`object`.has(FIELD_TITLE)) this.title = `object`.getString(FIELD_TITLE) ?: ""
        if (`object`.has(FIELD_HAS_ANIMATION)) this.hasAnimation = `object`.getBoolean(FIELD_HAS_ANIMATION)

        val stickersArray = `object`.optJSONArray(FIELD_STICKERS)
        val previewsArray = `object`.optJSONArray(FIELD_PREVIEWS)

        // Absent or non-array keys leave the matching list empty, so a pack without stickers still
        // has a non-null list.
        if (stickersArray != null) this.stickers = VKList(stickersArray, Sticker::class.java)
        if (previewsArray != null) this.previews = VKList(previewsArray, Image::class.java)

        val iconsArray = `object`.optJSONArray(FIELD_ICONS)
        if (iconsArray != null) this.icons = VKList(iconsArray, Image::class.java)
    }

    companion object {

        private val FIELD_ID = "id"
        private val FIELD_TYPE = "type"
        private val FIELD_PURCHASED = "purchased"
        private val FIELD_ACTIVE = "active"
        private val FIELD_TITLE = "title"
        private val FIELD_STICKERS = "stickers"
        private val FIELD_ICONS = "icons"
        private val FIELD_PREVIEWS = "previews"
        private val FIELD_HAS_ANIMATION = "has_animation"

        @JvmField
        var CREATOR: Parcelable.Creator<StickerPack> = object : Parcelable.Creator<StickerPack> {
            override fun createFromParcel(`in`: Parcel): StickerPack {
                return StickerPack(`in`)
            }

            override fun newArray(size: Int): Array<StickerPack> {
                return Array(size) { StickerPack() }
            }
        }
    }
}
