/*
 * Wraps a photo from the VK SDK model with an owner, repost data and a lazily computed aspect
 * ratio. Empty size URLs and zero dimensions can be filled from the `src` size list by
 * `getCorrectPhoto`, which `getMaxPhoto` runs before choosing the largest URL it can find.
 * Attachment and lookup strings are built from `owner_id`, `id` and an optional access key. Parcel
 * writing and reading must keep the same field order, after the superclass data.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKApiPhoto
import com.vk.sdk.api.model.VKApiPhotoSize
import com.vk.sdk.api.model.VKList
import app.kontakt.extensions.getPhotoAspectRatio
import org.json.JSONObject
import java.util.HashMap

class Photo : VKApiPhoto {
    var owner: VKApiOwner? = null
    var reposts: Int = 0
    var user_reposted: Boolean = false
    /**
     * The value 0.0 means "not computed yet", so if `getPhotoAspectRatio()` itself returns 0.0,
     * the getter recomputes it on every read.
     */
    var proportionWH: Double = 0.toDouble()
        get() {
            if (field == 0.0) field = getPhotoAspectRatio()
            return field
        }

    constructor() : super() {}

    override fun describeContents(): Int {
        return 0
    }

    // Fills empty size urls (and missing dimensions) from the src size list.
    fun getCorrectPhoto() {
        // Each block below fills its URL only when that URL is empty. If no size of the matching
        // type exists, an empty URL becomes null. Width and height come from the first block in
        // this order (x, y, z, w, m, s) whose size exists while either dimension is still 0. For
        // example, with width 0 and no 'x' entry, a 'y' entry of 807x600 sets the dimensions to
        // 807x600, and the later blocks keep them.
        if (TextUtils.isEmpty(photo_604)) {
            val photoSize = getPhotoSizeByType(src, 'x')
            photo_604 = if (photoSize != null) photoSize.src else null
            if (this.width == 0 || height == 0) {
                this.width = if (photoSize != null) photoSize.width else this.width
                height = if (photoSize != null) photoSize.height else height
            }
        }
        if (TextUtils.isEmpty(photo_807)) {
            val photoSize = getPhotoSizeByType(src, 'y')
            photo_807 = if (photoSize != null) photoSize.src else null
            if (this.width == 0 || height == 0) {
                this.width = if (photoSize != null) photoSize.width else this.width
                height = if (photoSize != null) photoSize.height else height
            }
        }
        if (TextUtils.isEmpty(photo_1280)) {
            val photoSize = getPhotoSizeByType(src, 'z')
            photo_1280 = if (photoSize != null) photoSize.src else null
            if (this.width == 0 || height == 0) {
                this.width = if (photoSize != null) photoSize.width else this.width
                height = if (photoSize != null) photoSize.height else height
            }
        }
        if (TextUtils.isEmpty(photo_2560)) {
            val photoSize = getPhotoSizeByType(src, 'w')
            photo_2560 = if (photoSize != null) photoSize.src else null
            if (this.width == 0 || height == 0) {
                this.width = if (photoSize != null) photoSize.width else this.width
                height = if (photoSize != null) photoSize.height else height
            }
        }
        if (TextUtils.isEmpty(photo_130)) {
            val photoSize = getPhotoSizeByType(src, 'm')
            photo_130 = if (photoSize != null) photoSize.src else null
            if (this.width == 0 || height == 0) {
                this.width = if (photoSize != null) photoSize.width else this.width
                height = if (photoSize != null) photoSize.height else height
            }
        }
        if (TextUtils.isEmpty(photo_75)) {
            val photoSize = getPhotoSizeByType(src, 's')
            photo_75 = if (photoSize != null) photoSize.src else null
            if (this.width == 0 || height == 0) {
                this.width = if (photoSize != null) photoSize.width else this.width
                height = if (photoSize != null) photoSize.height else height
            }
        }
    }

    fun getMaxPhoto(): String? {
        // This call changes the URL fields and dimensions as a side effect, so the checks below
        // see the filled values. The order of preference is 2560, then 1280, then the last `src`
        // entry, then 807, 604, 130 and 75. The result is null only when all of these are empty.
        getCorrectPhoto()
        if (!TextUtils.isEmpty(photo_2560)) return photo_2560
        if (!TextUtils.isEmpty(photo_1280)) return photo_1280
        // Otherwise the last entry of the size list
        if (src != null && src.size > 0) {
            val photoSize = src[src.lastIndex]
            if (!photoSize.src.isNullOrEmpty()) {
                return src[src.lastIndex].src
            }
        }
        if (!TextUtils.isEmpty(photo_807)) return photo_807
        if (!TextUtils.isEmpty(photo_604)) return photo_604
        if (!TextUtils.isEmpty(photo_130)) return photo_130
        if (!TextUtils.isEmpty(photo_75)) return photo_75
        return null
    }

    /**
     * This is a linear scan that returns the first entry whose type matches, in list order. If
     * there is no match, it returns null.
     */
    fun getPhotoSizeByType(photoSizes: VKList<VKApiPhotoSize>, c: Char): VKApiPhotoSize? {
        for (item in photoSizes) {
            if (item.type == c) {
                return item
            }
        }
        return null
    }

    fun getUrlString(): String {
        // The path is the attachment string, e.g. `photo-5_10` for owner -5 and photo 10.
        return "https://vk.com/" + toAttachmentString()
    }

    val isKontactSticker: Boolean
        get() {
            // This is true when the photo's own dimensions are `KONTACT_STICKER_SIZE` square.
            // Otherwise the 'x' size entry is checked for the same square size.
            if (width == KONTACT_STICKER_SIZE && height == KONTACT_STICKER_SIZE) return true
            val size = getPhotoSizeByType(src, 'x')
            return size != null && size.width == KONTACT_STICKER_SIZE && size.height == KONTACT_STICKER_SIZE
        }

    override fun toAttachmentString(): CharSequence {
        // The access key is appended only when it is non-empty. For example, owner 1, id 2 and key
        // "k" give `photo1_2_k`, and with no key they give `photo1_2`.
        return if (access_key != null && access_key?.length != 0) "photo" + owner_id + "_" + id + "_" + access_key else "photo" + owner_id + "_" + id
    }

    fun toGetByIdString(): String {
        // This has the same format as `toAttachmentString` but without the `photo` prefix.
        return if (access_key != null && access_key?.length != 0) "" + owner_id + "_" + id + "_" + access_key else "" + owner_id + "_" + id
    }

    override fun writeToParcel(dest: Parcel, i: Int) {
        super.writeToParcel(dest, i)
        dest.writeParcelable(owner, i)
        dest.writeInt(reposts)
        dest.writeByte((if (user_reposted) 1 else 0).toByte())
        // This reads through the lazy getter, so the ratio is computed at write time if it is
        // still 0.0.
        dest.writeDouble(proportionWH)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The reads must stay in exactly the order that `writeToParcel` writes.
        owner = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        reposts = parcel.readInt()
        user_reposted = parcel.readByte().toInt() != 0
        proportionWH = parcel.readDouble()
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        fields = jsonObject
        if (jsonObject.has("reposts")) {
            val repost = jsonObject.optJSONObject("reposts")
            if (repost.has("count")) reposts = repost.optInt("count")
            // A repost flag of 1 maps to true. Any other value, or a missing key, leaves it false.
            if (repost.has("user_reposted")) user_reposted = repost.optInt("user_reposted") == 1
        }
        // The ratio is computed eagerly here. The owner-map constructor below leaves it at 0.0 for
        // the lazy getter.
        proportionWH = getPhotoAspectRatio()
    }

    constructor(jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : super(jsonObject) {
        // A positive `owner_id` is looked up among users, and any other value among groups by its
        // negation (owner -20 becomes key 20). A missing key leaves `owner` null. This constructor
        // does not read the repost data.
        owner = if (owner_id > 0) {
            profiles[owner_id]
        } else {
            groups[-owner_id]
        }
    }

    companion object {
        const val KONTACT_STICKER_SIZE = 513

        @JvmField
        val CREATOR: Parcelable.Creator<Photo> = object : Parcelable.Creator<Photo> {
            override fun createFromParcel(source: Parcel): Photo {
                return Photo(source)
            }

            override fun newArray(size: Int): Array<Photo?> {
                // Every slot is filled with an empty `Photo` rather than left null.
                val photoCarriers = arrayOfNulls<Photo>(size)
                for (i in 0 until size) photoCarriers[i] = Photo()
                return photoCarriers
            }
        }
    }
}
