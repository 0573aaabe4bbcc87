/*
 * Extends the library's full community model with cover images, crop data, and wall and messaging
 * flags, and picks photo and cover URLs for display. An instance can come from JSON, through
 * super.parse plus extra keys. It can also come from a Parcel, through the superclass reader
 * followed by six extra fields, or from a plain community copied through a Parcel. Both
 * constructors sort covers by width and then height, so the last cover that getOptimalCover falls
 * back on is the widest one.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiCommunity
import com.vk.sdk.api.model.VKApiCommunityFull
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

open class Group : VKApiCommunityFull {

    var covers: VKList<Image> = VKList()
    var wall: Int = -1
    var member_status: Int = 0
    var can_message: Boolean = false
    var activity: String? = null
    var deactivated: String? = null
    var is_hidden_from_feed: Boolean = false

    var crop_photo: Photo? = null
    var cropX: Int = 0
    var cropY: Int = 0
    var cropX2: Int = 0
    var cropY2: Int = 0
    var is_messages_blocked: Boolean = false
    var is_favorite: Boolean = false

    constructor(id: Int, name: String) : super() {
        this.id = id
        this.name = name
    }

    constructor() : super()

    constructor(parcel: Parcel) : super(parcel) {
        member_status = parcel.readInt()
        // These reads follow the superclass data in the same order writeToParcel writes them:
        // member_status, can_message as 1 or 0, activity, covers, deactivated, and then the hidden
        // flag as a byte.
        can_message = parcel.readInt() == 1
        activity = parcel.readString()
        // A null covers list from the parcel keeps the empty list.
        covers = parcel.readParcelable(VKList::class.java.classLoader) ?: covers
        deactivated = parcel.readString()
        is_hidden_from_feed = parcel.readByte() != 0.toByte()

        covers.sortWith(compareBy({ it.width}, { it.height}))
    }

    constructor(from: JSONObject) {
        // Base fields are parsed first. Keys missing below fall back to 0, false or the field's
        // current value.
        super.parse(from)
        this.member_status = from.optInt("member_status")
        can_message = from.optInt("can_message") == 1

        if(from.has("is_hidden_from_feed")) is_hidden_from_feed = from.optInt("is_hidden_from_feed") == 1
        activity = from.optString("activity", activity)
        deactivated = from.optString("deactivated", deactivated)

        from.optJSONObject("cover")?.let {
            // Covers are replaced only when the cover object has enabled equal to 1 and an images
            // array. Otherwise the list stays empty.
            if(it.has("enabled") && it.optInt("enabled") == 1) {
                it.optJSONArray("images")?.let {
                    covers.clear()
                    for (i in 0 until it.length()) {
                        covers.add(Image(it.optJSONObject(i)))
                    }
                    covers.sortWith(compareBy({ it.width}, { it.height}))
                }
            }
        }

        from.optJSONObject("crop_photo")?.let { crop_photo ->
            crop_photo.optJSONObject("photo")?.let {
                this.crop_photo = Photo(it)
            }
            crop_photo.optJSONObject("crop")?.let {
                // Missing crop keys keep the current value, which is 0 unless it was set earlier.
                cropX = it.optInt("x", cropX)
                cropY = it.optInt("y", cropY)
                cropX2 = it.optInt("x2", cropX2)
                cropY2 = it.optInt("y2", cropY2)
            }
        }

        wall = from.optInt("wall", wall)
        is_messages_blocked = from.optInt("is_messages_blocked") == 1
        is_favorite = from.optInt("is_favorite") == 1
    }

    //todo: банер
    fun getBannedPhoto(): String {
        var image = photo_100
        if (image == null) image = photo_200
        if (image == null) image = photo_50
        return image
    }

    fun getLargePhoto(): String? {
        var image = photo_200
        if (image == null) image = photo_100
        if (image == null) image = photo_50
        return image
    }

    fun getMediumPhoto(): String? {
        var image = photo_200
        if (image == null) image = photo_100
        if (image == null) image = photo_50
        return image
    }

    fun getPhoto(): String? {
        var image = photo_100
        if (image == null) image = photo_200
        if (image == null) image = photo_50
        return image
    }

    val smallPhoto: String?
        get() {
            var image = photo_100
            if (image == null) image = photo_200
            if (image == null) image = photo_50
            return image
        }

    /**
     * Returns the narrowest cover that is at least size wide, or the last and widest cover when
     * none is wide enough, and null when there are no covers. For example, with widths 200, 400
     * and 800 and size 300, it starts at 800, skips 200 and takes 400, then keeps 400 over 800.
     */
    fun getOptimalCover(size: Int): Image? {
        if (covers.size > 0) {
            var optimal: Image = covers.last()

            for (cover in covers) {
                if (size <= cover.width && cover.width < optimal.width) optimal = cover
            }
            return optimal
        }
        return null
    }

    fun getUrl(): String {
        // A non-empty screen name wins. Otherwise the path is the type prefix plus the id, so type
        // 2 with id 5 gives event5, and any unknown type uses club.
        val screen_name = screen_name
        // type: 1 - public page, 0 - group, 2 - event
        val mode = if (type == 1) "public" + id else if (type == 0) "club" + id else if (type == 2) "event" + id else "club" + id
        return if (!screen_name.isNullOrEmpty()) "https://vk.com/" + screen_name else "https://vk.com/" + mode
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(member_status)
        dest.writeInt(if (can_message) 1 else 0)
        dest.writeString(activity)
        dest.writeParcelable(covers, flags)
        dest.writeString(deactivated)
        dest.writeByte(if (is_hidden_from_feed) 1.toByte() else 0.toByte())
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(`in`: Parcel): Group {
                return Group(`in`)
            }

            override fun newArray(size: Int): Array<Group> {
                return Array(size) { Group() }
            }
        }

        fun createFromVkObject(vkGroup: VKApiCommunity): Group {
            // Copies a community by writing it into a pooled Parcel and rewinding to position 0 so
            // the Group constructor reads from the start. The Parcel is recycled once the copy is
            // built.
            val parcel = Parcel.obtain()
            vkGroup.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val group = Group(parcel)
            parcel.recycle()
            return group
        }
    }
}
