/*
 * Holds one push notification about an accepted friend request, built either from a string-keyed
 * payload map or restored from a Parcel. The map constructor copies the keys it knows, converts
 * the numeric ones, sorts the image JSON array into three size slots, and reads feedback and
 * user_id from the context JSON. writeToParcel and the Parcel constructor must use the same field
 * order and types, because Parcel reads are positional. getId reports user_id, which comes from
 * the digits in the url unless the context supplies its own.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import org.json.JSONArray
import org.json.JSONObject

class PushVKFriendAccepted : Parcelable, Identifiable, WithImages {

    var image_type:String?= null
    var from_id:Int = 0
    var id:String?= null
    var url:String?= null
    var body:String?= null
    var icon:String?= null
    var time:Long = 0
    var type:String?= null
    var category:String?= null
    var badge:Int = 0
    override var image_50:String?= null
    override var image_100:String?= null
    override var image_200:String?= null
    var sound:Boolean = true
    var title:String?= null
    var to_id:Int = 0
    var group_id:String?= null
    var feedback:Boolean = true
    var user_id:Int = 0

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans stored as one
     * byte each; adding or reordering a field in only one place shifts every later read.
     */
    constructor(parcel: Parcel) : this() {
        image_type = parcel.readString()
        from_id = parcel.readInt()
        id = parcel.readString()
        url = parcel.readString()
        body = parcel.readString()
        icon = parcel.readString()
        time = parcel.readLong()
        type = parcel.readString()
        category = parcel.readString()
        badge = parcel.readInt()
        image_50 = parcel.readString()
        image_100 = parcel.readString()
        image_200 = parcel.readString()
        sound = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        to_id = parcel.readInt()
        group_id = parcel.readString()
        feedback = parcel.readByte() != 0.toByte()
        user_id = parcel.readInt()
    }

    // Parses the numeric user id that follows the first "id" in the url that is followed by digits
    private fun resolveSenderId(url:String?): Int {
        // A missing or empty url yields 0, so from_id and user_id are reset to 0 rather than left
        // unchanged.
        if (url == null || url.isEmpty()) return 0
        // For a url containing "id123", group 1 is "123"; only the first match counts, so
        // "id5/id7" gives 5.
        val match = Regex("id(\\d+)").find(url) ?: return 0
        val userId: String = match.groupValues[1]
        // A digit run too long for an Int, such as "id99999999999", makes toIntOrNull return null,
        // which becomes 0.
        return userId.toIntOrNull() ?: 0
    }

    constructor()

    /**
     * Keys absent from the map leave the defaults in place: null strings, zero numbers, and true
     * for sound and feedback.
     */
    constructor(fields: Map<String, String>) {
        if (fields.containsKey("image_type")) {
            image_type = fields["image_type"]
        }
        if (fields.containsKey("from_id")) {
            // toInt throws NumberFormatException on a non-numeric value, so a malformed from_id
            // aborts construction.
            from_id = fields["from_id"]?.toInt() ?: 0
        }
        if (fields.containsKey("id")) {
            id = fields["id"]
        }
        if (fields.containsKey("url")) {
            url = fields["url"]
            // Because the url is handled after from_id, a url key always overwrites any from_id
            // given directly in the map.
            from_id = resolveSenderId(url)
            user_id = from_id
        }
        if (fields.containsKey("body")) {
            body = fields["body"]
        }
        if (fields.containsKey("icon")) {
            icon = fields["icon"]
        }
        if (fields.containsKey("time")) {
            time = fields["time"]?.toLong() ?: 0
        }
        if (fields.containsKey("type")) {
            type = fields["type"]
        }
        if (fields.containsKey("category")) {
            category = fields["category"]
        }
        if (fields.containsKey("badge")) {
            badge = fields["badge"]?.toInt() ?: 0
        }
        if (fields.containsKey("image")) {
            // Each entry with a width of 50, 100 or 200 fills the matching slot, and other widths
            // are ignored; if a width repeats, the later entry wins.
            val jsonArray = JSONArray(fields["image"])
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.optJSONObject(i)
                if (jsonObject.has("width")) {
                    val width = jsonObject.optInt("width")
                    val url = jsonObject.optString("url")
                    when(width) {
                        50 -> image_50 = url
                        100 -> image_100 = url
                        200 -> image_200 = url
                    }
                }
            }
        }
        if (fields.containsKey("sound")) {
            // Only the exact string "false" turns sound off; "0" or "False" leave it true.
            sound = fields["sound"] != "false"
        }
        if (fields.containsKey("title")) {
            title = fields["title"]
        }
        if (fields.containsKey("to_id")) {
            to_id = fields["to_id"]?.toInt() ?: 0
        }
        if (fields.containsKey("group_id")) {
            group_id = fields["group_id"]
        }
        if (fields.containsKey("context")) {
            val jsonObject = JSONObject(fields["context"])
            if (jsonObject.has("feedback")) {
                feedback = jsonObject.optBoolean("feedback")
            }
            if (jsonObject.has("user_id")) {
                // Runs after the url step, so a user_id in context replaces the id taken from the
                // url, while from_id keeps the url value.
                user_id = jsonObject.optInt("user_id")
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes fields in the order the Parcel constructor reads them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(image_type)
        dest.writeInt(from_id)
        dest.writeString(id)
        dest.writeString(url)
        dest.writeString(body)
        dest.writeString(icon)
        dest.writeLong(time)
        dest.writeString(type)
        dest.writeString(category)
        dest.writeInt(badge)
        dest.writeString(image_50)
        dest.writeString(image_100)
        dest.writeString(image_200)
        dest.writeByte(if (sound) 1 else 0)
        dest.writeString(title)
        dest.writeInt(to_id)
        dest.writeString(group_id)
        dest.writeByte(if (feedback) 1 else 0)
        dest.writeInt(user_id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushVKFriendAccepted> = object : Parcelable.Creator<PushVKFriendAccepted> {
            override fun createFromParcel(parcel: Parcel): PushVKFriendAccepted {
                return PushVKFriendAccepted(parcel)
            }

            override fun newArray(size: Int): Array<PushVKFriendAccepted?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns user_id instead of the String id field.
     */
    override fun getId(): Int {
        return user_id
    }
}
