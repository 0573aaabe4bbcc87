/*
 * Holds one message push notification, built from a push payload map of strings and passed between
 * Android components as a Parcelable. The map constructor copies the keys it knows into fields. It
 * reads image links from a JSON array under "image" and message details from a JSON object under
 * "context". Keys that are absent leave the field defaults. Two ids are kept: the raw payload "id"
 * text, and msg_id, which getId returns.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import org.json.JSONArray
import org.json.JSONObject

class PushVkMsg() : Parcelable, Identifiable {

    override fun describeContents(): Int {
        return 0
    }

    var image_type: String? = null
    var from_id: Int = 0
    /**
     * Raw text of the payload's "id" key, read and set through id_2 and setId.
     */
    private var stringId: String? = null
    var url: String? = null
    var body: String? = null
    var from: Int = 0
    var icon: String? = null
    var time: Long = 0
    var badge: Int = 0
    var image_50: String? = null
    var image_100: String? = null
    var image_200: String? = null
    var sound: Boolean = true
    var title: String? = null
    var to_id: Int = 0
    var group_id: String? = null
    var msg_id: Int = 0
    var sender_id: Int = 0
    var edited: Boolean = false

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order or set of
     * fields in only one of the two shifts every later read.
     */
    constructor(parcel: Parcel) : this() {
        image_type = parcel.readString()
        from_id = parcel.readInt()
        stringId = parcel.readString()
        url = parcel.readString()
        body = parcel.readString()
        from = parcel.readInt()
        icon = parcel.readString()
        time = parcel.readLong()
        badge = parcel.readInt()
        image_50 = parcel.readString()
        image_100 = parcel.readString()
        image_200 = parcel.readString()
        // Booleans travel as one byte, and any nonzero byte reads back as true.
        sound = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        to_id = parcel.readInt()
        group_id = parcel.readString()
        msg_id = parcel.readInt()
        sender_id = parcel.readInt()
        edited = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image_type)
        parcel.writeInt(from_id)
        parcel.writeString(stringId)
        parcel.writeString(url)
        parcel.writeString(body)
        parcel.writeInt(from)
        parcel.writeString(icon)
        parcel.writeLong(time)
        parcel.writeInt(badge)
        parcel.writeString(image_50)
        parcel.writeString(image_100)
        parcel.writeString(image_200)
        parcel.writeByte(if (sound) 1.toByte() else 0.toByte())
        parcel.writeString(title)
        parcel.writeInt(to_id)
        parcel.writeString(group_id)
        parcel.writeInt(msg_id)
        parcel.writeInt(sender_id)
        parcel.writeByte(if (edited) 1.toByte() else 0.toByte())
    }

    /**
     * Only keys present in the map are applied; a key mapped to null sets a number to 0 and text
     * to null. parseInt and toLong throw NumberFormatException on text such as "12a".
     */
    constructor(data: Map<String, String?>) : this() {
        if (data.containsKey("image_type")) image_type = data["image_type"]
        if (data.containsKey("from_id")) from_id = data["from_id"]?.let { Integer.parseInt(it) } ?: 0
        if (data.containsKey("id")) stringId = data["id"]
        if (data.containsKey("url")) url = data["url"]
        if (data.containsKey("body")) body = data["body"]
        if (data.containsKey("icon")) icon = data["icon"]
        if (data.containsKey("time")) time = data["time"]?.toLong() ?: 0L
        if (data.containsKey("badge")) badge = data["badge"]?.let { Integer.parseInt(it) } ?: 0
        // Keeps only entries whose width is exactly 50, 100 or 200, so a width of 150 is ignored;
        // a later entry with the same width overwrites an earlier one.
        if (data.containsKey("image")) {
            val arr_images = JSONArray(data["image"])
            val count = arr_images.length()
            for (i in 0 until count) {
                val image = arr_images.optJSONObject(i)
                if (image.has("width")) {
                    val width = image.optInt("width")
                    val url = image.optString("url")
                    when (width) {
                        50 -> image_50 = url
                        100 -> image_100 = url
                        200 -> image_200 = url
                    }
                }
            }
        }
        sound = true
        // Only the exact text "false" turns sound off; "0", "no" or null leave it true.
        if (data.containsKey("sound")) sound = (data["sound"] != "false")
        if (data.containsKey("title")) title = data["title"]
        if (data.containsKey("to_id")) to_id = data["to_id"]?.let { Integer.parseInt(it) } ?: 0
        if (data.containsKey("group_id")) group_id = data["group_id"]
        if (data.containsKey("context")) {
            val context = JSONObject(data["context"])
            // optInt and optBoolean fall back to 0 and false when the value cannot be converted.
            if (context.has("msg_id")) msg_id = context.optInt("msg_id")
            if (context.has("sender_id")) sender_id = context.optInt("sender_id")
            if (context.has("edited")) edited = context.optBoolean("edited")
        }
    }

    val id_2: String?
        get() = this.stringId

    fun setId(id: String?) {
        this.stringId = id
    }

    /**
     * Returns msg_id from the context object, not the payload "id" key, so it is 0 when no context
     * supplied it.
     */
    override fun getId(): Int {
        return msg_id
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable mechanism
         * looks for it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushVkMsg> {
            override fun createFromParcel(parcel: Parcel): PushVkMsg {
                return PushVkMsg(parcel)
            }

            override fun newArray(size: Int): Array<PushVkMsg?> {
                return arrayOfNulls(size)
            }
        }
    }
}
