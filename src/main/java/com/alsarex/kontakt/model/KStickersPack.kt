/*
 * Models a sticker pack in one of two kinds, chosen by isVk and built from JSON, a
 * StickerPackProduct, a StickerPack or a Parcel. A VK pack is described by a half-open id range,
 * stickerStartId to stickerEndId, and initStickersArray regenerates its stickers from that range,
 * while its image URLs come from the start id. Any other pack carries its sticker list directly
 * and builds its image URLs from packId. writeToParcel and the Parcel constructor must keep the
 * same field order, including the isVk branch. isPaid treats every VK pack as paid and otherwise
 * checks for packId in a list.
 */
package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.kontakt.extensions.getPaidStickerPacks
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

/**
 * Represent sticker pack
 * Contains list of stickers, either a VK pack or a pack with own icon,
 * background and banner pictures
 */
class KStickersPack : VKApiModel, Identifiable {
    /**
     * Filled by the constructors, fillWithStickers or initStickersArray; for VK packs it is
     * rebuilt from the id range rather than stored in the parcel.
     */
    var stickersArray = VKList<KSticker>()
    var packId: Int = 0
    var title: String? = null
    var author: String? = null
    var descriptionString: String? = null
    var iconUri: String? = null
    var largeIconUri: String? = null
    var backgroundUri: String? = null
    var largeBackgroundUri: String? = null
    var bannerUri: String? = null
    var isVk = false
    var isFeatured = false

    /**
     * The start id is inclusive and the end id exclusive: stickers 100 to 104 give a start of 100
     * and an end of 105.
     */
    var stickerStartId: Int = 0
    var stickerEndId: Int = 0

    var purchased: Boolean = false
    var active: Boolean = false

    constructor() {
    }

    constructor(jsonObject: JSONObject) : this() {
        parse(jsonObject)
    }

    /**
     * First builds the pack from pack.product through another constructor, then overrides author
     * and description and marks the pack featured.
     */
    constructor(pack: StickerPackProduct) : this(pack.product) {
        author = pack.author
        descriptionString = pack.description
        isFeatured = true
    }

    /**
     * pack.stickers must not be empty, since first() and last() throw NoSuchElementException; ids
     * 10, 11 and 12 give a start of 10 and an end of 13.
     */
    constructor(pack: StickerPack) : this() {
        isVk = true
        packId = pack.productId
        title = pack.title
        stickersArray.addAll(pack.stickers.map { KSticker(it) })
        stickerStartId = stickersArray.first().id
        stickerEndId = stickersArray.last().id + 1
        iconUri = "https://vk.com/sticker/1-" + stickerStartId + "-64"
        largeIconUri = "https://vk.com/sticker/1-" + stickerStartId + "-128"
        bannerUri = "https://vk.com/sticker/1-" + stickerStartId + "-512"
        purchased = pack.purchased
        active = pack.active
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    constructor(parcel: Parcel) : this() {
        packId = parcel.readInt()
        title = parcel.readString()
        author = parcel.readString()
        descriptionString = parcel.readString()
        iconUri = parcel.readString()
        largeIconUri = parcel.readString()
        backgroundUri = parcel.readString()
        largeBackgroundUri = parcel.readString()
        bannerUri = parcel.readString()
        isVk = parcel.readByte().toInt() != 0
        isFeatured = parcel.readByte().toInt() != 0
        // The range and packId are read before initStickersArray because each regenerated KSticker
        // takes packId and isVk; purchased and active exist only in the VK branch, so other packs
        // come back with both false.
        if (isVk) {
            stickerStartId = parcel.readInt()
            stickerEndId = parcel.readInt()
            initStickersArray()
            purchased = parcel.readByte() == 1.toByte()
            active = parcel.readByte() == 1.toByte()
        } else {
            // A null list in the parcel becomes an empty list.
            stickersArray = parcel.readParcelable(VKList::class.java.classLoader) ?: VKList()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns true for any VK pack; otherwise a null context or a null stored list gives false.
     */
    fun isPaid(context: Context?): Boolean {
        return if (isVk) true
        else context?.getPaidStickerPacks()?.contains(packId) ?: false
    }

    /**
     * A null list gives false.
     */
    fun isPaid(array: ArrayList<Int>?): Boolean {
        return array?.contains(packId) ?: false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(packId)
        parcel.writeString(title)
        parcel.writeString(author)
        parcel.writeString(descriptionString)
        parcel.writeString(iconUri)
        parcel.writeString(largeIconUri)
        parcel.writeString(backgroundUri)
        parcel.writeString(largeBackgroundUri)
        parcel.writeString(bannerUri)
        // Booleans travel as one byte, 1 or 0, matching the readByte checks in the Parcel
        // constructor.
        parcel.writeByte((if (isVk) 1 else 0).toByte())
        parcel.writeByte((if (isFeatured) 1 else 0).toByte())
        if (isVk) {
            parcel.writeInt(stickerStartId)
            parcel.writeInt(stickerEndId)
            parcel.writeByte((if (purchased) 1 else 0).toByte())
            parcel.writeByte((if (active) 1 else 0).toByte())
        } else {
            parcel.writeParcelable(stickersArray, flags)
        }
    }

    /**
     * The presence of sticker_start_id alone picks the VK kind, and packId is read before the
     * branch because the URL builders and initStickersArray both use it.
     */
    override fun parse(jsonObject: JSONObject): KStickersPack {
        isVk = jsonObject.has(STICKER_START_ID)
        if (jsonObject.has("id")) {
            packId = jsonObject.getInt("id")
        }
        if (isVk) {
            isFeatured = true
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title")
            }
            if (jsonObject.has("description")) {
                descriptionString = jsonObject.getString("description")
            }
            if (jsonObject.has(AUTHOR)) {
                author = jsonObject.getString(KStickersPack.AUTHOR)
            }
            if (jsonObject.has("description")) {
                descriptionString = jsonObject.getString("description")
            }
            // A missing key leaves 0, so start 5 with a missing end gives an empty range and no
            // stickers.
            stickerStartId = if (jsonObject.has(STICKER_START_ID)) jsonObject.optInt(STICKER_START_ID) else 0
            stickerEndId = if (jsonObject.has(STICKER_END_ID)) jsonObject.optInt(STICKER_END_ID) else 0
            largeIconUri = "https://vk.com/sticker/1-" + stickerStartId + "-128"
            iconUri = "https://vk.com/sticker/1-" + stickerStartId + "-64"
            bannerUri = "https://vk.com/sticker/1-" + stickerStartId + "-512"
            // Runs only after packId and both range ends are set.
            initStickersArray()
            if (jsonObject.has("purchased")) {
                purchased = jsonObject.getInt("purchased") == 1
            }
            if (jsonObject.has("active")) {
                active = jsonObject.getInt("active") == 1
            }
        } else {
            // These URLs depend only on packId; in this branch the title, author and description
            // are not read from the JSON.
            iconUri = buildIconUri()
            largeIconUri = buildIconLargeUri()
            backgroundUri = buildBackgroundUri()
            largeBackgroundUri = getBackgroundLargeUri()
            // The banner URL and the featured flag are set only when the has_banner key exists,
            // whatever its value.
            readBannerUri(jsonObject)
        }
        return this
    }

    /**
     * Appends to any stickers already present without clearing them, then recomputes the range
     * from the first and last of the whole array; an empty result throws.
     */
    fun fillWithStickers(stickers: List<KSticker>) {
        stickers.forEach { stickersArray.add(it) }
        stickerStartId = stickersArray.first().id
        stickerEndId = stickersArray.last().id + 1
    }

    /**
     * Supplies the title and description that the non-VK parse branch leaves unset.
     */
    fun fillTranslatable(title: String, description: String) {
        this.title = title
        descriptionString = description
    }

    override fun getId(): Int {
        return packId
    }

    private fun buildIconLargeUri(): String {
        return "https://static.example/stickers/" + packId + "/" + LARGE_ICON_NAME
    }

    private fun buildIconUri(): String {
        return "https://static.example/stickers/" + packId + "/" + ICON_NAME
    }

    private fun buildBackgroundUri(): String {
        return "https://static.example/stickers/" + packId + "/" + BACKGROUND_NAME
    }

    private fun getBackgroundLargeUri(): String {
        return "https://static.example/stickers/" + packId + "/" + LARGE_BACKGROUND_NAME
    }

    private fun buildBannerUri(): String {
        return "https://static.example/stickers/" + packId + "/" + BANNER_NAME
    }

    private fun readBannerUri(jsonObject: JSONObject) {
        if (jsonObject.has(HAS_BANNER_FIELD)) {
            isFeatured = true
            bannerUri = buildBannerUri()
        }
    }

    /**
     * Clears first so that repeated calls do not duplicate stickers; the array stays empty when
     * the end is not greater than the start.
     */
    private fun initStickersArray() {
        stickersArray.clear()
        for (i in stickerStartId until stickerEndId) {
            val sticker = KSticker(i, packId, isVk)
            stickersArray.add(sticker)
        }
    }

    companion object {
        private const val LARGE_ICON_NAME = "licon.png"
        private const val ICON_NAME = "icon.png"
        private const val BACKGROUND_NAME = "background"
        private const val LARGE_BACKGROUND_NAME = "lbackground"
        private const val BANNER_NAME = "banner"
        private const val STICKER_START_ID = "sticker_start_id"
        private const val STICKER_END_ID = "sticker_end_id"
        private const val DESCRIPTION = "description"
        private const val AUTHOR = "author"
        private const val HAS_BANNER_FIELD = "has_banner"

        /**
         * Parcelable looks up this static CREATOR field to rebuild packs through the Parcel
         * constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<KStickersPack> = object : Parcelable.Creator<KStickersPack> {
            override fun createFromParcel(parcel: Parcel): KStickersPack {
                return KStickersPack(parcel)
            }

            override fun newArray(size: Int): Array<KStickersPack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
