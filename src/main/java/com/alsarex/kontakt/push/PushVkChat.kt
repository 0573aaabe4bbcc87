/*
 * Holds one chat-message push, built either from the push's string key/value map or rebuilt from a
 * Parcel written by writeToParcel. From the map, most values are copied as-is, numeric ones go
 * through toInt/toLong, and the "image" and "context" entries are parsed as JSON. Keys missing
 * from the map leave the property defaults in place. The Parcel constructor must read values in
 * exactly the order writeToParcel writes them, so a new property has to be added at the same
 * position in both. getId exposes msg_id, which is taken from the "context" JSON.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import org.json.JSONArray
import org.json.JSONObject

class PushVkChat() : Parcelable, Identifiable {

    var image_type: String? = null
    var from_id: Int = 0
    var id: String? = null

    /** URL to open on PUSH-notification tap   */
    var url: String? = null

    /** Notification subtitle */
    var body: String? = null

    /** Sender ID */
    var from: Int = 0
    var icon: String? = null

    /** UNIXtime */
    var time: Long = 0L

    /** Notification icon badge */
    var badge: Int = 0
    var image_50: String? = null
    var image_100: String? = null
    var image_200: String? = null

    /** Should be played sound notification */
    var sound: Boolean = true

    /** Notification title */
    var title: String? = null
    var to_id: Int = 0
    var group_id: String? = null

    /**
     * msg_id, sender_id, chat_id and edited come only from the "context" JSON entry of the map;
     * they stay 0/false when that entry is absent or lacks the key.
     */
    var msg_id: Int = 0
    var sender_id: Int = 0
    var chat_id: Long = 0
    var edited: Boolean = false

    override fun getId(): Int {
        return msg_id
    }

    /**
     * Writes 20 values in a fixed order; each boolean goes as one byte, 1 for true and 0 for
     * false, which the Parcel constructor decodes with != 0.
     */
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
        parcel.writeInt(msg_id)
        parcel.writeInt(sender_id)
        parcel.writeLong(chat_id)
        parcel.writeByte((if (edited) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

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
        // Any nonzero byte reads back as true.
        sound = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        to_id = parcel.readInt()
        group_id = parcel.readString()
        msg_id = parcel.readInt()
        sender_id = parcel.readInt()
        chat_id = parcel.readLong()
        edited = parcel.readByte() != 0.toByte()
    }

    /**
     * Only keys present in the map are read, and the "from" key is never read here, so from stays
     * 0.
     */
    constructor(fields: Map<String, String>) : this() {
        sound = true

        if (fields.containsKey("image_type")) {
            image_type = fields["image_type"]
        }

        if (fields.containsKey("from_id")) {
            // The ?: 0 applies only to a null stored value; a non-numeric string such as "abc"
            // makes toInt throw NumberFormatException, which ends construction.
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
            time = fields["time"]?.toLong() ?: 0L
        }

        if (fields.containsKey("badge")) {
            badge = fields["badge"]?.toInt() ?: 0
        }

        if (fields.containsKey("image")) {
            // "image" holds a JSON array of objects. Each entry whose width is 50, 100 or 200
            // fills the matching image_ property from its "url" (an empty string if absent), and
            // other widths are ignored. A later entry with the same width overwrites an earlier
            // one. Example: [{"width":100,"url":"a"}] sets only image_100 to "a".
            val images = JSONArray(fields["image"])
            for (i in 0 until images.length()) {
                val imgJson = images.optJSONObject(i)
                if (imgJson.has("width")) {
                    val width = imgJson.optInt("width")
                    // This local url shadows the url property, so the notification URL is left
                    // untouched.
                    val url = imgJson.optString("url")
                    when(width) {
                        50 -> { image_50 = url }
                        100 -> { image_100 = url }
                        200 -> { image_200 = url }
                    }
                }
            }
        }

        if (fields.containsKey("sound")) {
            // Only the exact string "false" turns sound off; "0" or "False" keep it true.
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
            // The "context" value must be a JSON object string, or JSONObject throws
            // JSONException. Each key is read only if present, and the opt* getters convert its
            // type.
            val context = JSONObject(fields["context"])
            if (context.has("msg_id")) {
                msg_id = context.optInt("msg_id")
            }
            if (context.has("sender_id")) {
                sender_id = context.optInt("sender_id")
            }
            if (context.has("chat_id")) {
                chat_id = context.optLong("chat_id")
            }
            if (context.has("edited")) {
                edited = context.optBoolean("edited")
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushVkChat> = object : Parcelable.Creator<PushVkChat> {
            override fun createFromParcel(parcel: Parcel): PushVkChat {
                return PushVkChat(parcel)
            }

            override fun newArray(size: Int): Array<PushVkChat?> {
                return arrayOfNulls(size)
            }
        }
    }
}
