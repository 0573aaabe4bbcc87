/*
 * Parses a threaded wall-comments reply into a comment list, user and group maps keyed by id,
 * paging numbers and posting flags, and moves most of that through an Android Parcel. parse loads
 * profiles and groups before the comments, since each Comment is built with both maps. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them: the list, three
 * ints, three flag bytes, then comment_id. The two maps are not part of the parcel, so they come
 * back empty.
 */
package com.alsarex.kontakt.vk.api.model.comments

import android.os.Parcel
import android.os.Parcelable

import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONException
import org.json.JSONObject

class WallTreeCommentsResponse : VKApiModel {

    var items = VKList<Comment>()
    var profiles = HashMap<Int, User>()
    var groups = HashMap<Int, Group>()
    /**
     * These start at 0 or true, and parse keeps those values whenever the reply lacks the matching
     * key.
     */
    var real_offset: Int = 0
    var count: Int = 0
    var current_level_count: Int = 0
    var can_post: Boolean = true
    var show_reply_button: Boolean = true
    var groups_can_post: Boolean = true
    var comment_id: Int = 0

    constructor()

    override fun describeContents(): Int = 0

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    override fun parse(source: JSONObject): VKApiModel {
        val response = source.optJSONObject("response")
        if (response != null) {
            val items = response.optJSONArray("items")
            val profiles = response.optJSONArray("profiles")
            val groups = response.optJSONArray("groups")
            if (profiles != null) {
                val size = profiles.length()
                for (i in 0 until size) {
                    val profile = User(profiles.optJSONObject(i))
                    this.profiles[profile.id] = profile
                }
            }
            if (groups != null) {
                val size = groups.length()
                for (i in 0 until size) {
                    val group = Group(groups.optJSONObject(i))
                    this.groups[group.id] = group
                }
            }
            if (items != null) {
                val size = items.length()
                for (i in 0 until size) {
                    this.items.add(Comment(items.optJSONObject(i), this.profiles, this.groups))
                }
            }
            // Each opt call uses the field's present value as its fallback, so an absent key
            // leaves the field untouched. For example, a reply with "count": 5 and no "can_post"
            // sets count to 5 and keeps can_post true.
            real_offset = response.optInt("real_offset", real_offset)
            count = response.optInt("count", count)
            current_level_count = response.optInt("current_level_count", current_level_count)
            can_post = response.optBoolean("can_post", can_post)
            show_reply_button = response.optBoolean("show_reply_button", show_reply_button)
            groups_can_post = response.optBoolean("groups_can_post", groups_can_post)
            comment_id = response.optInt("comment_id", comment_id)
        }
        return this
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    constructor(source: JSONObject) : super() {
        parse(source)
    }

    constructor(parcel: Parcel) : super() {
        // A null list from the parcel falls back to the empty default.
        items = parcel.readParcelable(VKList::class.java.classLoader) as VKList<Comment>? ?: items
        real_offset = parcel.readInt()
        count = parcel.readInt()
        current_level_count = parcel.readInt()
        // A flag reads as true only for byte 1, matching the 1 or 0 that writeToParcel stores, so
        // a stored 0 reads back as false.
        can_post = parcel.readByte() == 1.toByte()
        show_reply_button = parcel.readByte() == 1.toByte()
        groups_can_post = parcel.readByte() == 1.toByte()
        comment_id = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Any change to this order needs the same change in the Parcel constructor, or values land
        // in the wrong fields.
        dest.writeParcelable(items, flags)
        dest.writeInt(real_offset)
        dest.writeInt(count)
        dest.writeInt(current_level_count)
        dest.writeByte(if (can_post) (1).toByte() else (0).toByte())
        dest.writeByte(if (show_reply_button) (1).toByte() else (0).toByte())
        dest.writeByte(if (groups_can_post) (1).toByte() else (0).toByte())
        dest.writeInt(comment_id)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WallTreeCommentsResponse> = object : Parcelable.Creator<WallTreeCommentsResponse> {
            override fun createFromParcel(source: Parcel): WallTreeCommentsResponse = WallTreeCommentsResponse(source)
            // The array is filled with empty instances rather than nulls
            override fun newArray(size: Int): Array<WallTreeCommentsResponse?> =
                Array<WallTreeCommentsResponse?>(size) { WallTreeCommentsResponse() }
        }
    }
}
