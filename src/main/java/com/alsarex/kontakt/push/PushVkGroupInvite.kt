/*
 * Holds one group-invite push payload, built from a flat map of string fields or from a Parcel,
 * and written back to a Parcel. Its fields follow the same scheme as the friend payload: plain
 * fields are copied, and image URLs are chosen by width from the JSON "image" array. The two group
 * ids differ: the top-level "group_id" text goes into notification_group_id, while the numeric
 * group_id read from the context object is what getId returns. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import org.json.JSONArray
import org.json.JSONObject

class PushVkGroupInvite : android.os.Parcelable, Identifiable, WithImages {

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
    /**
     * Raw text of the top-level "group_id" field, separate from the Int group_id below.
     */
    var notification_group_id: String? = null
    var feedback: Boolean = true
    /**
     * Numeric group id from the context object; it is 0 when context or its group_id is missing.
     */
    var group_id: Int = 0

    constructor()

    /**
     * Each key is optional, and an absent key keeps the default. toInt and toLong throw
     * NumberFormatException on non-numeric text rather than falling back to 0.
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
            // Only widths 50, 100 and 200 are kept, so a 75-wide entry is ignored. A later entry
            // with a repeated width replaces the earlier URL, and each element is expected to be a
            // JSON object.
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
        // Stored under a different name so it does not clash with the context's numeric group_id.
        if (fields.containsKey("group_id")) {
            notification_group_id = fields["group_id"]
        }
        // Without context, feedback stays true and group_id stays 0. A value of the wrong type
        // yields optBoolean's false or optInt's 0.
        if (fields.containsKey("context")) {
            val json = JSONObject(fields["context"])
            if (json.has("feedback")) {
                feedback = json.optBoolean("feedback")
            }
            if (json.has("group_id")) {
                group_id = json.optInt("group_id")
            }
        }
    }

    /**
     * Reads field for field in the order writeToParcel writes; any reordering on one side shifts
     * every later read.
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
        notification_group_id = parcel.readString()
        feedback = parcel.readByte().toInt() != 0
        group_id = parcel.readInt()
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
        // Booleans are stored as a single byte, 1 or 0, matching the != 0 test on read.
        parcel.writeByte((if (sound) 1 else 0).toByte())
        parcel.writeString(title)
        parcel.writeInt(to_id)
        parcel.writeString(notification_group_id)
        parcel.writeByte((if (feedback) 1 else 0).toByte())
        parcel.writeInt(group_id)
    }

    /**
     * Returns the context group_id, so an invite parsed without context reports id 0.
     */
    override fun getId(): Int {
        return group_id
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushVkGroupInvite> {
            override fun createFromParcel(parcel: Parcel): PushVkGroupInvite {
                return PushVkGroupInvite(parcel)
            }

            override fun newArray(size: Int): Array<PushVkGroupInvite?> {
                return arrayOfNulls(size)
            }
        }
    }
}
