/*
 * Extends the SDK photo album model with a cover photo (thumb) and a replaceable type string, and
 * carries both through parceling. Albums are built from JSON or from a Parcel. They can also be
 * assembled locally from a Photo, title, size and type: that path first fills the photo's missing
 * size URLs with getCorrectPhoto, then picks thumb_src with getCorrectSrc. getCorrectThumb
 * separately fills thumb_src from the inherited photo size list, and every size lookup goes
 * through getPhotoSizeByType.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.vk.sdk.api.model.VKApiPhoto
import com.vk.sdk.api.model.VKApiPhotoAlbum
import com.vk.sdk.api.model.VKApiPhotoSize
import com.vk.sdk.api.model.VKList
import org.json.JSONObject

class Album : VKApiPhotoAlbum {

    var thumb: VKApiPhoto? = null
    /**
     * Starts as the parent's type. getType returns this field instead, so the four-argument
     * constructor and parcel restore can replace it.
     */
    private var albumType: String = super.getType()

    override fun getType(): String = albumType

    public constructor() : super()

    public constructor(parcel: Parcel) : super(parcel) {
        // Reads thumb and then albumType, the same order writeToParcel writes them after the
        // parent fields. Changing either order alone would misread the parcel.
        thumb = parcel.readParcelable(Album::class.java.classLoader)
        // A null string keeps the parent's default type.
        albumType = parcel.readString() ?: albumType
    }

    public constructor(jsonObject: JSONObject) : super(jsonObject) {
        // Without a "thumb" object, thumb stays null and the type stays the parent's default.
        val thumbObject = jsonObject.optJSONObject("thumb")
        if (thumbObject != null) {
            thumb = Photo(thumbObject)
        }
    }

    public constructor(photo: Photo, title: String, size: Int, type: String) : super() {
        super.title = title
        // getCorrectPhoto mutates and returns the same non-null photo, so the thumb!! on the next
        // line cannot fail.
        thumb = getCorrectPhoto(photo)
        thumb_src = getCorrectSrc(thumb!!)
        super.size = size
        albumType = type
    }

    public override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(thumb, flags)
        parcel.writeString(albumType)
    }

    // Fills in missing size URLs (and missing dimensions) from the photo's size list.
    public fun getCorrectPhoto(photo: VKApiPhoto): VKApiPhoto {
        // Reused by every block below. A block whose URL is already set does no lookup. When the
        // size letter is missing, the URL is set to null and the dimensions are unchanged.
        var sizet: VKApiPhotoSize?

        if (TextUtils.isEmpty(photo.photo_604)) {
            sizet = getPhotoSizeByType(photo.src, 'x')
            photo.photo_604 = sizet?.src
            // Dimensions are copied only while width or height is still zero, so the first block
            // that runs and finds its size wins. For example, a 0x0 photo with an empty photo_604
            // and an 'x' size of 604x453 becomes 604x453, and later blocks leave it alone.
            if (photo.width == 0 || photo.height == 0) {
                photo.width = sizet?.width ?: photo.width
                photo.height = sizet?.height ?: photo.height
            }
        }

        if (TextUtils.isEmpty(photo.photo_807)) {
            sizet = getPhotoSizeByType(photo.src, 'y')
            photo.photo_807 = sizet?.src
            if (photo.width == 0 || photo.height == 0) {
                photo.width = sizet?.width ?: photo.width
                photo.height = sizet?.height ?: photo.height
            }
        }

        if (TextUtils.isEmpty(photo.photo_1280)) {
            sizet = getPhotoSizeByType(photo.src, 'z')
            photo.photo_1280 = sizet?.src
            if (photo.width == 0 || photo.height == 0) {
                photo.width = sizet?.width ?: photo.width
                photo.height = sizet?.height ?: photo.height
            }
        }

        if (TextUtils.isEmpty(photo.photo_2560)) {
            sizet = getPhotoSizeByType(photo.src, 'w')
            photo.photo_2560 = sizet?.src
            if (photo.width == 0 || photo.height == 0) {
                photo.width = sizet?.width ?: photo.width
                photo.height = sizet?.height ?: photo.height
            }
        }

        if (TextUtils.isEmpty(photo.photo_130)) {
            sizet = getPhotoSizeByType(photo.src, 'm')
            photo.photo_130 = sizet?.src
            if (photo.width == 0 || photo.height == 0) {
                photo.width = sizet?.width ?: photo.width
                photo.height = sizet?.height ?: photo.height
            }
        }

        if (TextUtils.isEmpty(photo.photo_75)) {
            sizet = getPhotoSizeByType(photo.src, 's')
            photo.photo_75 = sizet?.src
            if (photo.width == 0 || photo.height == 0) {
                photo.width = sizet?.width ?: photo.width
                photo.height = sizet?.height ?: photo.height
            }
        }

        return photo
    }

    fun getCorrectSrc(photo: VKApiPhoto): String? {
        // Prefers 604, then 807, 1280, 2560, 130 and 75. If all are empty, it uses the last entry
        // of the src list, and returns null when that list is null or empty.
        return if (!TextUtils.isEmpty(photo.photo_604)) photo.photo_604
        else if (!TextUtils.isEmpty(photo.photo_807)) photo.photo_807
        else if (!TextUtils.isEmpty(photo.photo_1280)) photo.photo_1280
        else if (!TextUtils.isEmpty(photo.photo_2560)) photo.photo_2560
        else if (!TextUtils.isEmpty(photo.photo_130)) photo.photo_130
        else if (!TextUtils.isEmpty(photo.photo_75)) photo.photo_75
        else if (photo.src != null && photo.src.size > 0) {
            photo.src[photo.src.lastIndex].src
        } else
            null
    }

    // Picks the first available thumbnail URL from the album cover's size list.
    fun getCorrectThumb() {
        // Each step runs only while thumb_src is still empty, so the letter order x, y, z, w, m, s
        // sets the preference. If no letter matches, thumb_src ends null.
        var sizet: VKApiPhotoSize?

        if (TextUtils.isEmpty(thumb_src)) {
            sizet = getPhotoSizeByType(photo, 'x')
            thumb_src = sizet?.src
        }

        if (TextUtils.isEmpty(thumb_src)) {
            sizet = getPhotoSizeByType(photo, 'y')
            thumb_src = sizet?.src
        }

        if (TextUtils.isEmpty(thumb_src)) {
            sizet = getPhotoSizeByType(photo, 'z')
            thumb_src = sizet?.src
        }

        if (TextUtils.isEmpty(thumb_src)) {
            sizet = getPhotoSizeByType(photo, 'w')
            thumb_src = sizet?.src
        }

        if (TextUtils.isEmpty(thumb_src)) {
            sizet = getPhotoSizeByType(photo, 'm')
            thumb_src = sizet?.src
        }

        if (TextUtils.isEmpty(thumb_src)) {
            sizet = getPhotoSizeByType(photo, 's')
            thumb_src = sizet?.src
        }
    }

    fun getPhotoSizeByType(photoSizes: VKList<VKApiPhotoSize>, type: Char): VKApiPhotoSize? {
        // Returns the first entry whose type equals the letter, so duplicate letters resolve to
        // the earliest one. It returns null when nothing matches or the list is empty.
        photoSizes.forEach {
            if (it.type == type) {
                return it
            }
        }
        return null
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Album> = object : Parcelable.Creator<Album> {
            override fun createFromParcel(parcel: Parcel): Album {
                return Album(parcel)
            }

            override fun newArray(size: Int): Array<Album?> {
                return arrayOfNulls(size)
            }
        }
    }
}
