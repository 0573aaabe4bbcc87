/*
 * Holds the fields of a mention push notification and carries them between Android components as a
 * Parcelable. It is built either from a flat string map, with the image and context entries parsed
 * as JSON, or from a Parcel produced by writeToParcel, whose write order the Parcel constructor
 * must mirror. Here url and body are non-null, and the context supplies only feedback and
 * reply_id, which getId returns.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable

import org.json.JSONArray
import org.json.JSONObject

class PushVkMention() : Parcelable, Identifiable, WithImages {
    /**
     * Mirrors writeToParcel field by field. A null url or body string reads back as empty text, so
     * the non-null properties stay valid.
     */
    constructor(parcel: Parcel) : this() {
        image_type = parcel.readString()
        from_id = parcel.readInt()
        id = parcel.readString()
        url = parcel.readString() ?: ""
        body = parcel.readString() ?: ""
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
    }

    var image_type: String? = null
    var from_id: Int = 0

    var id: String? = null
    /**
     * Non-null and empty by default; the map constructor also maps a null value to empty text.
     */
    var url: String = ""
    var body: String = ""
    /**
     * Set only from a Parcel; the map constructor never assigns it.
     */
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

    // context
    var feedback: Boolean = true
    var reply_id: Int = 0

    /**
     * Absent keys keep their defaults. from_id, time, badge and to_id are parsed with toInt or
     * toLong, which throw for text such as "abc".
     */
    constructor(fields: Map<String, String>) : this() {
        if (fields.containsKey("image_type"))
            image_type = fields["image_type"]

        if (fields.containsKey("from_id"))
            from_id = fields["from_id"]?.toInt() ?: 0

        if (fields.containsKey("id"))
            id = fields["id"]

        if (fields.containsKey("url"))
            url = fields["url"] ?: ""

        if (fields.containsKey("body"))
            body = fields["body"] ?: ""

        if (fields.containsKey("icon"))
            icon = fields["icon"]

        if (fields.containsKey("time"))
            time = fields["time"]?.toLong() ?: 0

        if (fields.containsKey("badge"))
            badge = fields["badge"]?.toInt() ?: 0

        // Keeps the url of each object whose width is 50, 100 or 200, and skips other widths. A
        // repeated width keeps the last url: two width-50 entries leave image_50 at the second
        // one's url.
        if (fields.containsKey("image")) {
            val image = fields["image"]
            val jsonArray = JSONArray(image)
            val count = jsonArray.length()

            for (i in 0 until count) {
                val obj = jsonArray.optJSONObject(i)
                if (obj.has("width")) {
                    val width = obj.optInt("width")
                    // This local url shadows the property, so the push's own url stays as read
                    // from the map.
                    val url = obj.optString("url")
                    when (width) {
                        50 -> image_50 = url
                        100 -> image_100 = url
                        200 -> image_200 = url
                    }
                }
            }
        }

        // Only the exact string "false" turns sound off; every other value, including "FALSE",
        // leaves it on.
        if (fields.containsKey("sound"))
            sound = fields["sound"] != "false"

        if (fields.containsKey("title"))
            title = fields["title"]

        if (fields.containsKey("to_id"))
            to_id = fields["to_id"]?.toInt() ?: 0

        if (fields.containsKey("group_id"))
            group_id = fields["group_id"]

        // The context JSON contributes just feedback and reply_id, and any other keys in it are
        // ignored. optInt gives 0 for a reply_id that cannot be read as a number.
        if (fields.containsKey("context")) {
            val context = fields["context"]
            val jsonObject = JSONObject(context)

            if (jsonObject.has("feedback"))
                feedback = jsonObject.optBoolean("feedback")

            if (jsonObject.has("reply_id"))
                reply_id = jsonObject.optInt("reply_id")
        }
    }

    /**
     * Defines the Parcel layout the Parcel constructor reads back: 18 values, with booleans
     * written as 1/0 bytes.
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
        parcel.writeByte(if (sound) 1 else 0)
        parcel.writeString(title)
        parcel.writeInt(to_id)
        parcel.writeString(group_id)
        parcel.writeByte(if (feedback) 1 else 0)
        parcel.writeInt(reply_id)
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    // The numeric id of a mention push is the reply's id
    override fun getId(): Int {
        return reply_id
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PushVkMention> = object : Parcelable.Creator<PushVkMention> {
            override fun createFromParcel(p: Parcel): PushVkMention {
                return PushVkMention(p)
            }

            override fun newArray(size: Int): Array<PushVkMention?> {
                return arrayOfNulls(size)
            }
        }
    }
}
