package com.alsarex.kontakt.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.kontakt.extensions.formatDuration
import app.kontakt.extensions.pluralize
import com.alsarex.kontakt.R
import com.vk.sdk.api.model.VKApiOwner
import com.vk.sdk.api.model.VKApiVideo
import org.json.JSONObject

/**
 * Extends VKApiVideo with fields parsed from the JSON and carried through a Parcel after the base
 * fields.
 */
class Video : VKApiVideo {

    var owner: VKApiOwner? = null
        set(value) {
            field = value
        }

    var post_id = 0
        set(value) {
            field = value
        }

    var post_owner_id = 0
        set(value) {
            field = value
        }

    var reposts_count = 0
        set(value) {
            field = value
        }
    var user_reposted = false
        set(value) {
            field = value
        }
    var photo_800: String? = null
        set(value) {
            field = value
        }

    var adding_date: Long = 0
        set(value) {
            field = value
        }
    var platform: String? = null
        set(value) {
            field = value
        }
    var can_edit = false
        set(value) {
            field = value
        }
    var can_add = true
        set(value) {
            field = value
        }
    var isBlocked: Boolean = false
        set(value) {
            field = value
        }
    var is_private = false
        set(value) {
            field = value
        }
    var processing = false
        set(value) {
            field = value
        }
    var live = false
        set(value) {
            field = value
        }
    var upcoming = false
        set(value) {
            field = value
        }
    var width = 0
        set(value) {
            field = value
        }
    var height = 0
        set(value) {
            field = value
        }

    var first_frame_130: String? = null
        set(value) {
            field = value
        }
    var first_frame_160: String? = null
        set(value) {
            field = value
        }
    var first_frame_320: String? = null
        set(value) {
            field = value
        }
    var first_frame_800: String? = null
        set(value) {
            field = value
        }

    var isFavorite = false

    constructor()

    /**
     * A field is set only when its key is present, so an absent key keeps the default; can_add
     * therefore stays true unless the JSON sends it.
     */
    constructor(jsonObject: JSONObject) : super(jsonObject) {
        if (jsonObject.has("photo_800")) {
            photo_800 = jsonObject.optString("photo_800")
        }
        if (jsonObject.has("first_frame_130")) {
            first_frame_130 = jsonObject.optString("first_frame_130")
        }
        if (jsonObject.has("first_frame_160")) {
            first_frame_160 = jsonObject.optString("first_frame_160")
        }
        if (jsonObject.has("first_frame_320")) {
            first_frame_320 = jsonObject.optString("first_frame_320")
        }
        if (jsonObject.has("first_frame_800")) {
            first_frame_800 = jsonObject.optString("first_frame_800")
        }
        if (jsonObject.has("adding_date")) {
            adding_date = jsonObject.optLong("adding_date")
        }
        if (jsonObject.has("platform")) {
            platform = jsonObject.optString("platform")
        }
        if (jsonObject.has("can_edit")) {
            // Flags arrive as 0/1 ints; only exactly 1 counts as true, any other number gives
            // false.
            can_edit = jsonObject.optInt("can_edit") == 1
        }
        if (jsonObject.has("can_add")) {
            can_add = jsonObject.optInt("can_add") == 1
        }
        if (jsonObject.has("is_private")) {
            is_private = jsonObject.optInt("is_private") == 1
        }
        if (jsonObject.has("processing")) {
            processing = jsonObject.optInt("processing") == 1
        }
        if (jsonObject.has("live")) {
            live = jsonObject.optInt("live") == 1
        }
        if (jsonObject.has("upcoming")) {
            upcoming = jsonObject.optInt("upcoming") == 1
        }
        if (jsonObject.has("width")) {
            width = jsonObject.optInt("width")
        }
        if (jsonObject.has("height")) {
            height = jsonObject.optInt("height")
        }
        // The repost count and flag are nested under "reposts"; without that object both keep 0
        // and false.
        val reposts = jsonObject.optJSONObject("reposts")
        if (reposts != null) {
            if (reposts.has("count")) {
                reposts_count = reposts.optInt("count")
            }

            if (reposts.has("user_reposted")) {
                user_reposted = reposts.optInt("user_reposted") == 1
            }
        }

        // Unlike the other flags, this one is read as a JSON boolean.
        isFavorite = jsonObject.optBoolean("is_favorite", false)
    }

    constructor(jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : this(jsonObject){
        // A positive owner id is a user and a negative one is a group stored under the absolute
        // id, e.g. -42 looks up groups[42]. An id missing from its map leaves owner null.
        val owner_id = owner_id
        this.owner = if (owner_id > 0) profiles[owner_id] else groups[-owner_id]
    }

    /**
     * super(parcel) reads the base fields first. The reads below must follow the exact order and
     * types of writeToParcel, or every later field is misread.
     */
    constructor(parcel: Parcel) : super(parcel) {
        owner = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        post_id = parcel.readInt()
        post_owner_id = parcel.readInt()
        reposts_count = parcel.readInt()
        user_reposted = parcel.readByte() != 0.toByte()

        photo_800 = parcel.readString()

        adding_date = parcel.readLong()
        platform = parcel.readString()
        can_edit = parcel.readByte() != 0.toByte()
        can_add = parcel.readByte() != 0.toByte()
        is_private = parcel.readByte() != 0.toByte()
        processing = parcel.readByte() != 0.toByte()
        live = parcel.readByte() != 0.toByte()
        upcoming = parcel.readByte() != 0.toByte()
        width = parcel.readInt()
        height = parcel.readInt()

        first_frame_130 = parcel.readString()
        first_frame_160 = parcel.readString()
        first_frame_320 = parcel.readString()
        first_frame_800 = parcel.readString()

        isFavorite = parcel.readByte() != 0.toByte()
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getDurationString(context: Context): String {
        // A live video shows the upper-cased live label in place of its duration.
        val string: String = if (live)
            context.getString(R.string.live).uppercase()
        else formatDuration(duration)

        // With no platform only the duration or label is returned; otherwise it reads "platform ·
        // duration".
        if (platform.isNullOrEmpty()) {
            return string
        }
        return "$platform · $string"
    }

    fun formattedViewsCountString(context: Context): String {
        val count = views
        val format = context.getResources().getStringArray(R.array.number_views)
        val number = pluralize(count, format)
        return "$count $number"
    }

    fun getMp4Uri(): String? {
        // Picks the highest mp4 quality that is non-empty, falls back to the external link, and
        // gives null when there is none.
        return when {
            !mp4_1080.isNullOrEmpty() ->  mp4_1080
            !mp4_720.isNullOrEmpty() ->  mp4_720
            !mp4_480.isNullOrEmpty() ->  mp4_480
            !mp4_360.isNullOrEmpty() ->  mp4_360
            !mp4_240.isNullOrEmpty() ->  mp4_240
            !external.isNullOrEmpty() ->  external
            else -> null
        }
    }

    fun urlString(): String {
        val this_post_id = post_id
        val post_owner_id = post_owner_id
        // Links to the wall post only when both post ids are non-zero, e.g. post_owner_id -1 and
        // post_id 5 give ".../wall-1_5". Otherwise it links the video itself.
        if (this_post_id != 0 && post_owner_id != 0) {
            return "https://m.vk.com/wall$post_owner_id" + "_" + this_post_id
        } else {
            return "https://m.vk.com/video$owner_id" + "_" + id
        }
    }

    fun toGetByIdString(): String {
        val owner_id = owner_id
        val media_id = id
        val access_key = access_key
        // Format is owner_media, with "_accessKey" appended only when a key is present, e.g.
        // "10_20" or "10_20_abc".
        if (access_key.isNullOrEmpty())
            return "${owner_id}_${media_id}"
        return "${owner_id}_${media_id}_$access_key"
    }

    override fun toAttachmentString(): CharSequence {
        val owner_id = owner_id
        val media_id = id
        val access_key = access_key
        // Same layout as toGetByIdString, prefixed with "video".
        if (access_key.isNullOrEmpty()) {
            return "video${owner_id}_$media_id"
        } else {
            return "video${owner_id}_${media_id}_$access_key"
        }
    }

    /**
     * Base fields first, then these in the order the Parcel constructor reads them. Add or move
     * fields in both places together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(owner, flags)
        dest.writeInt(post_id)
        dest.writeInt(post_owner_id)
        dest.writeInt(reposts_count)
        dest.writeByte(if (user_reposted) 1 else 0)
        dest.writeString(photo_800)
        dest.writeLong(adding_date)
        dest.writeString(platform)
        dest.writeByte(if (can_edit) 1 else 0)
        dest.writeByte(if (can_add) 1 else 0)
        dest.writeByte(if (is_private) 1 else 0)
        dest.writeByte(if (processing) 1 else 0)
        dest.writeByte(if (live) 1 else 0)
        dest.writeByte(if (upcoming) 1 else 0)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(first_frame_130)
        dest.writeString(first_frame_160)
        dest.writeString(first_frame_320)
        dest.writeString(first_frame_800)

        dest.writeByte(if (isFavorite) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = object : Parcelable.Creator<Video> {
            override fun createFromParcel(source: Parcel): Video {
                return Video(source)
            }

            override fun newArray(size: Int): Array<Video?> {
                // Fills the array with empty Videos, not nulls.
                val newTypedArray = arrayOfNulls<Video>(size)
                for (i in 0..(size - 1))
                    newTypedArray[i] = Video()
                return newTypedArray
            }
        }

        /**
         * Copies a plain VKApiVideo through a Parcel. setDataPosition(0) rewinds so reading starts
         * at the first written value.
         */
        fun createFromVkObject(vkVideo: VKApiVideo): Video {
            val parcel = Parcel.obtain()
            vkVideo.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val video = Video(parcel)
            parcel.recycle()
            return video
        }
    }
}
