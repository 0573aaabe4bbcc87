/*
 * Models one VK wall or news-feed post as an attachment that can be built from JSON with parse,
 * and saved to or restored from an Android Parcel. parse fills the flat fields from top-level keys
 * and from the nested "comments", "likes", "reposts", "views" and "geo" objects, and it appends
 * photos to news_photos. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, because Parcel values are read by position and not by name. The nested
 * VKApiNewsitemPlace holds the "geo" block and has its own Parcel round trip, which writeToParcel
 * and the Parcel constructor call through writeParcelable and readParcelable.
 */
package com.alsarex.kontakt.vk.api.model

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Photo
import com.vk.sdk.api.model.VKApiPlace
import com.vk.sdk.api.model.VKAttachments
import com.vk.sdk.api.model.VKList

import org.json.JSONObject

open class VKApiNewsItem : VKAttachments.VKApiAttachment {
    var iid: Int = 0
    var type_string: String? = null
    var text = ""
    var reposts_count: Int = 0
    var likes_count: Int = 0
    var user_likes: Boolean = false
    var date: Long = 0
    var reply_post_id: Int = 0
    var reply_owner_id: Int = 0
    var to_id: Int = 0
    var from_id: Int = 0
    var comments_count: Int = 0
    /**
     * Defaults to true, but when a "comments" object is present parse sets it from can_post, so a
     * missing can_post then gives false. It keeps the value true only when there is no "comments"
     * object at all.
     */
    var can_post_comment: Boolean = true
    var groups_can_post_comment: Boolean = false
    var can_close_comments: Boolean = false
    var can_open_comments: Boolean = false

    /**
     * can_publish and can_like default to true, and parse changes them only when "likes" actually
     * contains the key, so a missing key leaves them true.
     */
    var can_publish: Boolean = true
    var can_like: Boolean = true
    var user_reposted: Boolean = false
    var friends_only: Boolean = false

    var geo: VKApiPlace? = null

    var post_type: String? = null

    var signer_id: Int = 0

    /**
     * parse appends to this list and does not clear it, so parsing a second time on the same
     * instance adds to the entries that are already there.
     */
    var news_photos = VKList<Photo>()

    var source_id: Int = 0
    var post_id: Int = 0
    var final_post: Int = 0
    var copy_owner_id: Int = 0
    var copy_post_id: Int = 0
    var copy_post_date: Long = 0

    var can_edit: Boolean = false
    var can_delete: Boolean = false
    var can_pin: Boolean = false
    var is_pinned: Boolean = false
    var views_count: Int = 0
    /**
     * Built from the same "geo" JSON object as geo, as a VKApiNewsitemPlace that also keeps type,
     * coordinates and showmap.
     */
    var geo_place: VKApiNewsitemPlace? = null


    constructor() {}

    /**
     * Fills every field by calling parse on the given JSON.
     */
    constructor(from: JSONObject) {
        parse(from)
    }

    /**
     * Checks inner boolean value
     * @param json JSON Object from API response
     * @param key Key of the value to be parsed
     * @return True, if key exists and equal to 1, otherwise false
     */
    private fun parseBoolean(json: JSONObject?, key: String): Boolean {
        // Only an integer value of exactly 1 gives true. For example, 1 gives true, while 0, 2, a
        // missing key or a null json all give false.
        return json != null && json.optInt(key, 0) == 1
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getType(): String {
        return "wall"
    }

    override fun getId(): Int {
        return iid
    }

    /**
     * Builds "wall" + to_id + "_" + id. For example, to_id = -5 and iid = 10 give "wall-5_10".
     */
    override fun toAttachmentString(): CharSequence {

        val sb = StringBuilder("wall")
        sb.append(to_id)
        sb.append('_')
        sb.append(getId())
        return sb
    }

    /**
     * The write order here is the read order of the Parcel constructor below. A new field must be
     * added at the same position in both, or every later value is read into the wrong field. Each
     * Boolean is written as a single byte, 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(getId())
        dest.writeInt(this.to_id)
        dest.writeInt(this.from_id)
        dest.writeLong(this.date)
        dest.writeString(this.text)
        dest.writeInt(this.reply_owner_id)
        dest.writeInt(this.reply_post_id)
        dest.writeByte((if (this.friends_only) 1 else 0).toByte())
        dest.writeInt(this.comments_count)
        dest.writeByte((if (this.can_post_comment) 1 else 0).toByte())
        dest.writeInt(this.likes_count)
        dest.writeByte((if (this.user_likes) 1 else 0).toByte())
        dest.writeByte((if (this.can_like) 1 else 0).toByte())
        dest.writeByte((if (this.can_publish) 1 else 0).toByte())
        dest.writeInt(this.reposts_count)
        dest.writeByte((if (this.user_reposted) 1 else 0).toByte())
        dest.writeString(this.post_type)
        dest.writeParcelable(this.geo, flags)
        dest.writeInt(this.signer_id)
        dest.writeParcelable(this.news_photos, flags)
        dest.writeString(this.type_string)

        dest.writeInt(this.source_id)
        dest.writeInt(this.post_id)
        dest.writeInt(this.final_post)
        dest.writeInt(this.copy_owner_id)
        dest.writeInt(this.copy_post_id)
        dest.writeLong(this.copy_post_date)

        dest.writeByte((if (this.can_edit) 1 else 0).toByte())
        dest.writeByte((if (this.can_delete) 1 else 0).toByte())
        dest.writeByte((if (this.can_pin) 1 else 0).toByte())
        dest.writeByte((if (this.is_pinned) 1 else 0).toByte())
        dest.writeInt(this.views_count)
        dest.writeParcelable(this.geo_place, flags)

        dest.writeByte((if (this.groups_can_post_comment) 1 else 0).toByte())
        dest.writeByte((if (this.can_close_comments) 1 else 0).toByte())
        dest.writeByte((if (this.can_open_comments) 1 else 0).toByte())
    }

    override fun parse(source: JSONObject): VKApiNewsItem {
        // optInt and optLong return 0 for a missing key, so absent ids and dates become 0.
        this.iid = source.optInt("id")
        this.to_id = source.optInt("to_id")
        this.from_id = source.optInt("from_id")
        this.date = source.optLong("date")
        // optString returns an empty string for a missing key, so text is never null after parse.
        this.text = source.optString("text")
        this.reply_owner_id = source.optInt("reply_owner_id")
        this.reply_post_id = source.optInt("reply_post_id")
        this.friends_only = this.parseBoolean(source, "friends_only")

        // When this object exists, all four comment flags are reset through parseBoolean, so any
        // key that is missing becomes false.
        val comments = source.optJSONObject("comments")
        if (comments != null) {
            this.comments_count = comments.optInt("count")
            this.can_post_comment = this.parseBoolean(comments, "can_post")
            this.groups_can_post_comment = this.parseBoolean(comments, "groups_can_post")
            this.can_close_comments = this.parseBoolean(comments, "can_close")
            this.can_open_comments = this.parseBoolean(comments, "can_open")
        }

        val likes = source.optJSONObject("likes")
        if (likes != null) {
            this.likes_count = likes.optInt("count")
            // The has checks keep the true defaults of can_like and can_publish when the API
            // leaves those keys out.
            if (likes.has("user_likes")) {
                this.user_likes = this.parseBoolean(likes, "user_likes")
            }
            if (likes.has("can_like")) {
                this.can_like = this.parseBoolean(likes, "can_like")
            }
            if (likes.has("can_publish")) {
                this.can_publish = this.parseBoolean(likes, "can_publish")
            }
        }
        val reposts = source.optJSONObject("reposts")
        if (reposts != null) {
            this.reposts_count = reposts.optInt("count")
            this.user_reposted = this.parseBoolean(reposts, "user_reposted")
        }

        // A missing key gives "" rather than null. The values can be compared with
        // POST_TYPE_POSTPONE and POST_TYPE_SUGGEST.
        this.post_type = source.optString("post_type")
        val geo_js = source.optJSONObject("geo")
        if (geo_js != null) {
            this.geo = VKApiPlace().parse(geo_js)
        }
        this.signer_id = source.optInt("signer_id")

        // type_string chooses the photo source: "photo_tag" reads the "photo_tags" key, and any
        // other type reads "photos".
        this.type_string = source.optString("type")
        if (this.type_string == "photo_tag") {

            // The photos come in one of two shapes: a plain array, or an object with an "items"
            // array. optJSONArray returns null when the value is an object, which sends control to
            // the else branch for the object form.
            val photos_tags = source.optJSONArray("photo_tags")
            if (photos_tags != null) {
                // For an empty array, length() - 1 is -1, so the range 0..-1 is empty and no photo
                // is added.
                for (i in 0..photos_tags.length() - 1) {
                    val img_obj = photos_tags.optJSONObject(i)
                    val photo = Photo(img_obj)
                    this.news_photos.add(photo)
                }
            } else {
                val photo_tags = source.optJSONObject("photo_tags")
                if (photo_tags != null) {
                    val tags_item = photo_tags.optJSONArray("items")
                    if (tags_item != null) {
                        for (i in 0..tags_item.length() - 1) {
                            val img_obj = tags_item.optJSONObject(i)
                            val photo = Photo(img_obj)
                            this.news_photos.add(photo)
                        }
                    }
                }
            }
        } else {
            // This uses the same array-or-object handling as the "photo_tags" branch, but reads
            // the "photos" key.
            val photos = source.optJSONArray("photos")
            if (photos != null) {
                for (i in 0..photos.length() - 1) {
                    val img_obj = photos.optJSONObject(i)
                    val photo = Photo(img_obj)
                    this.news_photos.add(photo)
                }

            } else {
                val photos_js = source.optJSONObject("photos")
                if (photos_js != null) {
                    val photo_items = photos_js.optJSONArray("items")
                    if (photo_items != null) {
                        for (i in 0..photo_items.length() - 1) {
                            val img_obj = photo_items.optJSONObject(i)
                            val photo = Photo(img_obj)
                            this.news_photos.add(photo)
                        }
                    }
                }
            }
        }
        this.source_id = source.optInt("source_id")
        this.post_id = source.optInt("post_id")
        this.final_post = source.optInt("final_post")
        this.copy_owner_id = source.optInt("copy_owner_id")
        this.copy_post_id = source.optInt("copy_post_id")
        this.copy_post_date = source.optLong("copy_post_date")

        // These flags have no defaults of their own here: parseBoolean sets each to false unless
        // the key equals 1.
        this.can_edit = this.parseBoolean(source, "can_edit")
        this.can_delete = this.parseBoolean(source, "can_delete")
        this.can_pin = this.parseBoolean(source, "can_pin")
        this.is_pinned = this.parseBoolean(source, "is_pinned")

        val views = source.optJSONObject("views")
        if (views != null) {
            this.views_count = views.optInt("count")
        }

        // The "geo" key is read a second time here, so geo and geo_place both come from the one
        // JSON object.
        val geo_place = source.optJSONObject("geo")
        if (geo_place != null) {
            this.geo_place = VKApiNewsitemPlace(geo_place)
        }

        return this
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them. A null text falls back to
     * "", and a null photo list keeps the empty VKList that the field already holds.
     */
    constructor(parcel: Parcel) {
        this.iid = parcel.readInt()
        this.to_id = parcel.readInt()
        this.from_id = parcel.readInt()
        this.date = parcel.readLong()
        this.text = parcel.readString() ?: ""
        this.reply_owner_id = parcel.readInt()
        this.reply_post_id = parcel.readInt()
        this.friends_only = parcel.readByte().toInt() != 0
        this.comments_count = parcel.readInt()
        this.can_post_comment = parcel.readByte().toInt() != 0
        this.likes_count = parcel.readInt()
        this.user_likes = parcel.readByte().toInt() != 0
        this.can_like = parcel.readByte().toInt() != 0
        this.can_publish = parcel.readByte().toInt() != 0
        this.reposts_count = parcel.readInt()
        this.user_reposted = parcel.readByte().toInt() != 0
        this.post_type = parcel.readString()
        this.geo = parcel.readParcelable(VKApiPlace::class.java.classLoader)
        this.signer_id = parcel.readInt()
        this.news_photos = parcel.readParcelable(VKList::class.java.classLoader) ?: this.news_photos

        this.type_string = parcel.readString()
        this.source_id = parcel.readInt()
        this.post_id = parcel.readInt()
        this.final_post = parcel.readInt()
        this.copy_owner_id = parcel.readInt()
        this.copy_post_id = parcel.readInt()
        this.copy_post_date = parcel.readLong()

        this.can_edit = parcel.readByte().toInt() != 0
        this.can_delete = parcel.readByte().toInt() != 0
        this.can_pin = parcel.readByte().toInt() != 0
        this.is_pinned = parcel.readByte().toInt() != 0
        this.views_count = parcel.readInt()
        this.geo_place = parcel.readParcelable(VKApiNewsitemPlace::class.java.classLoader)

        this.groups_can_post_comment = parcel.readByte().toInt() != 0
        this.can_close_comments = parcel.readByte().toInt() != 0
        this.can_open_comments = parcel.readByte().toInt() != 0
    }

    /**
     * Holds the "geo" block of a post: type, coordinates, a showmap flag and the nested place.
     */
    class VKApiNewsitemPlace : Parcelable {

        var type = ""
        var coordinates = ""
        var place = VKApiPlace()
        var showmap: Boolean = false

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(this.type)
            dest.writeString(this.coordinates)
            dest.writeByte((if (this.showmap) 1 else 0).toByte())
            // The order here is type, coordinates, showmap, place, and the private Parcel
            // constructor reads them back in the same order.
            dest.writeParcelable(this.place, flags)
        }

        constructor() {}

        constructor(geo: JSONObject) {
            // The has checks keep the defaults ("" and false) when keys are absent. showmap is
            // true for any nonzero value, not only for 1.
            if (geo.has("type")) this.type = geo.optString("type")
            if (geo.has("coordinates")) this.coordinates = geo.optString("coordinates")
            if (geo.has("showmap")) this.showmap = geo.optInt("showmap") != 0
            val place = geo.optJSONObject("place")
            if (place != null) {
                this.place = VKApiPlace().parse(place)
            }
        }

        /**
         * Null strings fall back to "", and a null place falls back to a new VKApiPlace, so none
         * of these fields is null after reading.
         */
        private constructor(parcel: Parcel) {
            this.type = parcel.readString() ?: ""
            this.coordinates = parcel.readString() ?: ""
            this.showmap = parcel.readByte().toInt() != 0
            this.place = parcel.readParcelable(VKApiPlace::class.java.classLoader) ?: VKApiPlace()
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<VKApiNewsitemPlace> = object : Parcelable.Creator<VKApiNewsitemPlace> {
                override fun createFromParcel(source: Parcel): VKApiNewsitemPlace {
                    return VKApiNewsitemPlace(source)
                }

                // Fills every slot with an empty instance, so the returned array holds no nulls
                // even though its declared type allows them.
                override fun newArray(size: Int): Array<VKApiNewsitemPlace?> {
                    val array = arrayOfNulls<VKApiNewsitemPlace>(size)
                    for (i in 0..size - 1) {
                        array[i] = VKApiNewsitemPlace()
                    }
                    return array
                }
            }

        }
    }
    companion object {

        /**
         * These are values of post_type as parse reads it from the "post_type" key.
         */
        const val POST_TYPE_POSTPONE = "postpone"
        const val POST_TYPE_SUGGEST = "suggest"

        @JvmField
        val CREATOR: Parcelable.Creator<VKApiNewsItem> = object : Parcelable.Creator<VKApiNewsItem> {
            override fun createFromParcel(source: Parcel): VKApiNewsItem {
                return VKApiNewsItem(source)
            }

            // Like the nested creator, it returns an array whose slots are each filled with an
            // empty item instead of null.
            override fun newArray(size: Int): Array<VKApiNewsItem?> {
                val array = arrayOfNulls<VKApiNewsItem>(size)
                for (i in 0..size - 1) {
                    array[i] = VKApiNewsItem()
                }
                return array
            }
        }
    }

}
