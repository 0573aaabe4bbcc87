/*
 * Holds one friend push payload, built from a flat map of string fields or from a Parcel, and
 * written back to a Parcel. The map constructor copies the plain fields and picks image URLs by
 * width from the JSON "image" array into the WithImages properties. It also reads user_id and
 * feedback from the JSON "context" object, and getId returns that user_id. The Parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import org.json.JSONArray
import org.json.JSONObject

class PushVkFriend : android.os.Parcelable, Identifiable, WithImages {

    var image_type: String? = null
    var from_id: Int = 0
    var id: String? = null
    var url: String? = null
    var body: String? = null
    var from: Int = 0
    var icon: String? = null
    var time: Long = 0
    var badge: Int = 0
    override var image_50: String? = null
    override var image_100: String? = null
    override var image_200: String? = null
    var sound: Boolean = true
    var title: String? = null
    var to_id: Int = 0
    var group_id: String? = null
    var feedback: Boolean = true
    var user_id: Int = 0

    constructor()

    /**
     * Each key is optional, and an absent key keeps the default. toInt and toLong throw
     * NumberFormatException on non-numeric text; the elvis fallback only covers null.
     */
    constructor(fields: Map<String, String>) {
        if (fields.containsKey("image_type")) {
            image_type = fields["image_type"]
        }
        if (fields.containsKey("from_id")) {
            from_id = fields["from_id"]?.toInt() ?: 0
        }
        if (fields.containsKey("id")) {
            id = fields["id"]
        }
        if (fields.containsKey("url")) {
            url = fields["url"]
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
        if (fields.containsKey("badge")) {
            badge = fields["badge"]?.toInt() ?: 0
        }
        if (fields.containsKey("image")) {
            // Example: [{"width":50,"url":"a"},{"width":100,"url":"b"},{"width":75,"url":"c"}]
            // sets image_50 to "a" and image_100 to "b". Width 75 matches no branch and is
            // dropped, and a later entry with the same width overwrites an earlier one. Each
            // element is expected to be a JSON object.
            val images = JSONArray(fields["image"])
            for (i in 0 until images.length()) {
                val image = images.optJSONObject(i)
                if (image.has("width")) {
                    val size = image.optInt("width")
                    val url = image.optString("url")
                    when (size) {
                        50 -> image_50 = url
                        100 -> image_100 = url
                        200 -> image_200 = url
                    }
                }
            }
        }
        if (fields.containsKey("sound")) {
            // Only the exact text "false" disables sound.
            sound = if (fields["sound"] == "false") false else true
        }
        if (fields.containsKey("title")) {
            title = fields["title"]
        }
        if (fields.containsKey("to_id")) {
            to_id = fields["to_id"]?.toInt() ?: 0
        }
        if (fields.containsKey("group_id")) {
            // The top-level group_id is kept as raw text, unlike the Int user_id taken from
            // context.
            group_id = fields["group_id"]
        }
        // Without context, user_id stays 0, so getId returns 0, and feedback stays true. A key
        // that is present but holds a value of the wrong type gives optInt's 0 or optBoolean's
        // false.
        if (fields.containsKey("context")) {
            val json = JSONObject(fields["context"])
            if (json.has("user_id")) {
                user_id = json.optInt("user_id")
            }
            if (json.has("feedback")) {
                feedback = json.optBoolean("feedback")
            }
        }
    }

    /**
     * Must read in the same order writeToParcel writes; the two Boolean bytes come after image_200
     * and after group_id.
     */
    constructor(parcel: Parcel) : this() {
        image_type = parcel.readString()
        from_id = parcel.readInt()
        id = parcel.readString()
        url = parcel.readString()
        body = parcel.readString()
        from = parcel.readInt()
        icon = parcel.readString()
        time = parcel.readLong()
        badge = parcel.readInt()
        image_50 = parcel.readString()
        image_100 = parcel.readString()
        image_200 = parcel.readString()
        sound = parcel.readByte().toInt() != 0
        title = parcel.readString()
        to_id = parcel.readInt()
        group_id = parcel.readString()
        feedback = parcel.readByte().toInt() != 0
        user_id = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image_type)
        parcel.writeInt(from_id)
        parcel.writeString(id)
        parcel.writeString(url)
        parcel.writeString(body)
        parcel.writeInt(from)
        parcel.writeString(icon)
        parcel.writeLong(time)
        parcel.writeInt(badge)
        parcel.writeString(image_50)
        parcel.writeString(image_100)
        parcel.writeString(image_200)
        parcel.writeByte((if (sound) 1 else 0).toByte())
        parcel.writeString(title)
        parcel.writeInt(to_id)
        parcel.writeString(group_id)
        parcel.writeByte((if (feedback) 1 else 0).toByte())
        parcel.writeInt(user_id)
    }

    override fun getId(): Int {
        // user_id from the context object, or 0 if it was absent.
        return user_id
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushVkFriend> {
            override fun createFromParcel(parcel: Parcel): PushVkFriend {
                return PushVkFriend(parcel)
            }

            override fun newArray(size: Int): Array<PushVkFriend?> {
                return arrayOfNulls(size)
            }
        }
    }
}
