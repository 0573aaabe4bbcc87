/*
 * Holds one comment push. Beyond the shared push fields, it carries the comment context (feedback,
 * reply_id, user_id, item_id, owner_id, type) parsed from the "context" JSON. It is filled either
 * from the push's string map or from a Parcel written by writeToParcel, and the two Parcel methods
 * must agree on the order of values. The thread number is not parcelled; both constructors derive
 * it from url through parseThread right after url is set. getId returns user_id.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import org.json.JSONArray
import org.json.JSONObject

class PushVkComment() : Parcelable, Identifiable, WithImages {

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

    /** User profile avatar 50x50 */
    override var image_50: String? = null
    override var image_100: String? = null
    override var image_200: String? = null

    /** Should be played sound notification */
    var sound: Boolean = true

    /** Notification title */
    var title: String? = null
    var to_id: Int = 0
    var group_id: String? = null

    /**
     * feedback defaults to true and, like the other context values, changes only when "context"
     * holds the key.
     */
    var feedback: Boolean = true

    /** Parent comment */
    var reply_id: Int = 0

    /** User ID who commented */
    var user_id: Int = 0

    /** Post ID */
    var item_id: Int = 0

    /** Wall owner ID */
    /** Page owner ID (mentions) */
    var owner_id: Int = 0

    /** Comment topic  */
    var type: String = ""
    /**
     * Thread number cut out of url by parseThread. It is 0 when url is null or has no "thread=",
     * and it is never written to the parcel.
     */
    var thread: Int = 0


    override fun getId(): Int {
        return user_id
    }

    /**
     * Takes everything after the first "thread=" up to the end of url and parses it as an Int: for
     * url "wall1_2?reply=9&thread=345", thread becomes 345. Any text after the digits, e.g.
     * "thread=345&x=1", makes toInt throw NumberFormatException. A null url, or one without the
     * key, leaves thread unchanged.
     */
    private fun parseThread() {
        var url = this.url ?: return
        val threadKey = "thread="
        val threadIndex = url.indexOf(threadKey)
        if (threadIndex == -1) {
            return
        }
        url = url.substring(threadIndex + threadKey.length)
        this.thread = url.toInt()
    }

    /**
     * Writes 22 values in this order; the Parcel constructor reads them back in the same order,
     * with each boolean as a 1/0 byte.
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
        parcel.writeByte((if (feedback) 1 else 0).toByte())
        parcel.writeInt(reply_id)
        parcel.writeInt(user_id)
        parcel.writeInt(item_id)
        parcel.writeInt(owner_id)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        image_type = parcel.readString()
        from_id = parcel.readInt()
        id = parcel.readString()
        url = parcel.readString()
        // Rebuilds thread here because it is not stored in the parcel; calling parseThread before
        // url is read would see null.
        parseThread()
        body = parcel.readString()
        from = parcel.readInt()
        icon = parcel.readString()
        time = parcel.readLong()
        badge = parcel.readInt()
        image_50 = parcel.readString()
        image_100 = parcel.readString()
        image_200 = parcel.readString()
        sound = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        to_id = parcel.readInt()
        group_id = parcel.readString()
        feedback = parcel.readByte() != 0.toByte()
        reply_id = parcel.readInt()
        user_id = parcel.readInt()
        item_id = parcel.readInt()
        owner_id = parcel.readInt()
        // readString can return null, so type falls back to "" to keep the property non-null.
        type = parcel.readString() ?: ""
    }


    /**
     * The explicit defaults match the property initializers, and keys absent from the map leave
     * each property unchanged. The "from" key is not read, so from stays 0.
     */
    constructor(fields: Map<String, String>) : this() {
        sound = true
        feedback = true
        this.type = ""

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
            // A url without "thread=" keeps thread at 0; a non-integer remainder throws and aborts
            // construction.
            parseThread()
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
            // Same width-to-field mapping as for chats: only widths 50, 100 and 200 are kept and a
            // repeated width overwrites. The local url below does not change the url property.
            val images = JSONArray(fields["image"])
            for (i in 0 until images.length()) {
                val imgJson = images.optJSONObject(i)
                if (imgJson.has("width")) {
                    val width = imgJson.optInt("width")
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
            // Any value other than exactly "false" leaves sound on.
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
            // JSONObject throws JSONException on a value that is not a JSON object. The opt*
            // getters convert each present key, e.g. optInt turns "12" into 12.
            val contextJsonObject = JSONObject(fields["context"])
            if (contextJsonObject.has("feedback")) {
                feedback = contextJsonObject.optBoolean("feedback")
            }
            if (contextJsonObject.has("reply_id")) {
                reply_id = contextJsonObject.optInt("reply_id")
            }
            if (contextJsonObject.has("user_id")) {
                user_id = contextJsonObject.optInt("user_id")
            }
            if (contextJsonObject.has("item_id")) {
                item_id = contextJsonObject.optInt("item_id")
            }
            if (contextJsonObject.has("owner_id")) {
                owner_id = contextJsonObject.optInt("owner_id")
            }
            if (contextJsonObject.has("type")) {
                type = contextJsonObject.optString("type")
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushVkComment> = object : Parcelable.Creator<PushVkComment> {
            override fun createFromParcel(parcel: Parcel): PushVkComment {
                return PushVkComment(parcel)
            }

            override fun newArray(size: Int): Array<PushVkComment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
