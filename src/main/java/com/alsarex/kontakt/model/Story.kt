/*
 * Models one story: its ids, timestamp, flags, optional photo or video, link, parent story, reply
 * counters, permissions and the resolved owner. parse fills an instance from a JSON object and
 * also looks the owner up in caller-supplied user and group maps keyed by positive id. The JSON
 * constructor simply delegates to parse. writeToParcel and the Parcel constructor mirror each
 * other field by field, including the owner and a nested parent story, so their orders must stay
 * in step.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKApiOwner

import org.json.JSONObject

class Story : VKApiModel, Identifiable {

    var type: String = ""
    var link_text: String = ""
    var link_url: String = ""
    var access_key: String = ""

    var story_id: Int = 0
    var owner_id: Int = 0
    /**
     * This field isn't read from JSON directly. parse sets it from the profiles or groups map, and
     * it is null when the map has no entry.
     */
    var owner: VKApiOwner? = null
    var date: Long = 0
    var is_expired: Boolean = false
    var is_deleted: Boolean = false
    var can_see: Boolean = false
    var seen: Boolean = false
    var photo: Photo? = null
    var video: Video? = null

    var parent_story_owner_id: Int = 0
    var parent_story_id: Int = 0
    /**
     * Holds a full nested Story when the JSON has a parent_story object. parent_story_owner_id and
     * parent_story_id are read separately and can be set without it.
     */
    var parent_story: Story? = null

    var replies_count: Int = 0
    var replies_new: Int = 0

    var can_reply: Boolean = false
    var can_share: Boolean = false
    var can_comment: Boolean = false
    var views: Int = 0

    override fun getId(): Int = story_id

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Mutates and returns this. Absent keys leave the current values untouched, so calling it on
     * an already filled instance mixes old and new data. The profiles and groups maps are only
     * read, and they are passed down unchanged to a nested parent story.
     */
    fun parse(jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>): Story {
        // Keeps the raw JSON in the fields property inherited from VKApiModel.
        fields = jsonObject

        if (jsonObject.has("id")) {
            story_id = jsonObject.optInt("id")
        }
        if (jsonObject.has("owner_id")) {
            owner_id = jsonObject.optInt("owner_id")
        }
        if (jsonObject.has("date")) {
            date = jsonObject.optLong("date")
        }
        if (jsonObject.has("is_expired")) {
            is_expired = jsonObject.optBoolean("is_expired")
        }
        if (jsonObject.has("is_deleted")) {
            is_deleted = jsonObject.optBoolean("is_deleted")
        }
        if (jsonObject.has("can_see")) {
            // can_see, seen, can_reply, can_share and can_comment are read as integers and are
            // true only for 1, while is_expired and is_deleted go through optBoolean.
            can_see = jsonObject.optInt("can_see") == 1
        }
        if (jsonObject.has("seen")) {
            seen = jsonObject.optInt("seen") == 1
        }
        if (jsonObject.has("type")) {
            type = jsonObject.optString("type")
        }
        // When photo or video holds something other than an object, optJSONObject returns null and
        // the field keeps its previous value.
        if (jsonObject.has("photo")) {
            val iPhoto = jsonObject.optJSONObject("photo")
            if (iPhoto != null) {
                photo = Photo(iPhoto)
            }
        }
        if (jsonObject.has("video")) {
            val iVideo = jsonObject.optJSONObject("video")
            if (iVideo != null) {
                video = Video(iVideo)
            }
        }
        // link is an object whose text and url keys land in link_text and link_url, and either key
        // may be missing.
        if (jsonObject.has("link")) {
            val iLink = jsonObject.optJSONObject("link")
            if (iLink != null) {
                if (iLink.has("text")) {
                    link_text = iLink.optString("text")
                }
                if (iLink.has("url")) {
                    link_url = iLink.optString("url")
                }
            }
        }

        if (jsonObject.has("parent_story_owner_id")) {
            parent_story_owner_id = jsonObject.optInt("parent_story_owner_id")
        }
        if (jsonObject.has("parent_story_id")) {
            parent_story_id = jsonObject.optInt("parent_story_id")
        }
        // The parent story is parsed recursively through the three-argument constructor with the
        // same maps, so its owner is resolved the same way.
        val iParentStoryJson = jsonObject.optJSONObject("parent_story")
        if (iParentStoryJson != null) {
            parent_story = Story(iParentStoryJson, profiles, groups)
        }

        val iReplies = jsonObject.optJSONObject("replies")
        if (iReplies != null) {
            if (iReplies.has("count")) {
                replies_count = iReplies.optInt("count")
            }
            if (iReplies.has("new")) {
                replies_new = iReplies.optInt("new")
            }
        }

        if (jsonObject.has("can_reply")) {
            can_reply = jsonObject.optInt("can_reply") == 1
        }
        if (jsonObject.has("can_share")) {
            can_share = jsonObject.optInt("can_share") == 1
        }
        if (jsonObject.has("can_comment")) {
            can_comment = jsonObject.optInt("can_comment") == 1
        }
        if (jsonObject.has("views")) {
            views = jsonObject.optInt("views")
        }

        if (jsonObject.has("access_key")) {
            access_key = jsonObject.optString("access_key")
        }

        // This runs last because it needs owner_id from above. A positive id is looked up in
        // profiles, and zero or negative ids are negated and looked up in groups. For example,
        // owner_id -42 reads groups[42] and owner_id 7 reads profiles[7].
        owner = if (owner_id > 0) {
            profiles[owner_id]
        } else {
            groups[-owner_id]
        }

        return this
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(story_id)
        parcel.writeInt(owner_id)
        // owner, photo, video and parent_story may be null, and writeParcelable records the null
        // so that the matching readParcelable returns null.
        parcel.writeParcelable(owner, flags)
        parcel.writeLong(date)
        parcel.writeByte((if (is_expired) 1 else 0).toByte())
        parcel.writeByte((if (is_deleted) 1 else 0).toByte())
        parcel.writeByte((if (can_see) 1 else 0).toByte())
        parcel.writeByte((if (seen) 1 else 0).toByte())
        parcel.writeString(type)
        parcel.writeParcelable(photo, flags)
        parcel.writeParcelable(video, flags)
        parcel.writeString(link_text)
        parcel.writeString(link_url)
        parcel.writeInt(parent_story_owner_id)
        parcel.writeInt(parent_story_id)
        parcel.writeParcelable(parent_story, flags)
        parcel.writeInt(replies_count)
        parcel.writeInt(replies_new)
        parcel.writeByte((if (can_reply) 1 else 0).toByte())
        parcel.writeByte((if (can_share) 1 else 0).toByte())
        parcel.writeByte((if (can_comment) 1 else 0).toByte())
        parcel.writeInt(views)
        parcel.writeString(access_key)
    }

    constructor() : super()

    constructor(parcel: Parcel) {
        story_id = parcel.readInt()
        owner_id = parcel.readInt()
        owner = parcel.readParcelable(VKApiOwner::class.java.classLoader)
        date = parcel.readLong()
        // A boolean is restored as true for any non-zero byte, which matches the 1 or 0 bytes
        // written above.
        is_expired = parcel.readByte().toInt() != 0
        is_deleted = parcel.readByte().toInt() != 0
        can_see = parcel.readByte().toInt() != 0
        seen = parcel.readByte().toInt() != 0
        type = parcel.readString() ?: type
        photo = parcel.readParcelable(Photo::class.java.classLoader)
        video = parcel.readParcelable(Video::class.java.classLoader)
        link_text = parcel.readString() ?: link_text
        link_url = parcel.readString() ?: link_url
        parent_story_owner_id = parcel.readInt()
        parent_story_id = parcel.readInt()
        parent_story = parcel.readParcelable(Story::class.java.classLoader)
        replies_count = parcel.readInt()
        replies_new = parcel.readInt()
        can_reply = parcel.readByte().toInt() != 0
        can_share = parcel.readByte().toInt() != 0
        can_comment = parcel.readByte().toInt() != 0
        views = parcel.readInt()
        access_key = parcel.readString() ?: access_key
    }

    /**
     * Equivalent to constructing an empty Story and then calling parse.
     */
    constructor(jsonObject: JSONObject, profiles: HashMap<Int, User>, groups: HashMap<Int, Group>) : super() {
        this.parse(jsonObject, profiles, groups)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Story> = object : Parcelable.Creator<Story> {
            override fun createFromParcel(parcel: Parcel): Story {
                return Story(parcel)
            }

            override fun newArray(size: Int): Array<Story?> {
                return arrayOfNulls(size)
            }
        }
    }
}
