/*
 * Holds the fields of a like push notification and passes them between Android components as a
 * Parcelable. Data comes in either from a flat string map or from a Parcel made by writeToParcel.
 * In the map, the image and context entries hold JSON text that is parsed further. The Parcel
 * constructor must read fields in the exact order and types that writeToParcel writes them, and
 * getId exposes item_id as the numeric id.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable

import org.json.JSONArray
import org.json.JSONObject

class PushVkLike() : Parcelable, Identifiable, WithImages {
    /**
     * Reads in the same order and with the same primitive types as writeToParcel. Adding, removing
     * or reordering a field on one side but not the other shifts every later read.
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
        // Booleans travel as a single byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as true.
        sound = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        to_id = parcel.readInt()
        group_id = parcel.readString()
        feedback = parcel.readByte() != 0.toByte()
        reply_id = parcel.readInt()
        item_id = parcel.readInt()
        owner_id = parcel.readInt()
        type = parcel.readString()
    }

    var image_type: String? = null
    var from_id: Int = 0

    var id: String? = null
    var url: String? = null
    var body: String? = null
    /**
     * Only the Parcel constructor sets this; the map constructor leaves it at 0.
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
    var item_id: Int = 0
    var owner_id: Int = 0
    var type: String? = null

    /**
     * Keys missing from the map keep the defaults declared above. Numeric entries go through toInt
     * or toLong, which throw NumberFormatException for text that is not a decimal number, such as
     * "12a".
     */
    constructor(fields: Map<String, String>) : this() {
        if (fields.containsKey("image_type"))
            image_type = fields["image_type"]

        if (fields.containsKey("from_id"))
            from_id = fields["from_id"]?.toInt() ?: 0

        if (fields.containsKey("id"))
            id = fields["id"]

        if (fields.containsKey("url"))
            url = fields["url"]

        if (fields.containsKey("body"))
            body = fields["body"]

        if (fields.containsKey("icon"))
            icon = fields["icon"]

        if (fields.containsKey("time"))
            time = fields["time"]?.toLong() ?: 0

        if (fields.containsKey("badge"))
            badge = fields["badge"]?.toInt() ?: 0

        // The image entry is a JSON array of objects carrying width and url. Only widths 50, 100
        // and 200 fill a slot, and a later entry with the same width overwrites an earlier one.
        // For example, [{"width":100,"url":"a"},{"width":75,"url":"b"}] sets image_100 to "a" and
        // drops "b".
        if (fields.containsKey("image")) {
            val image = fields["image"]
            val jsonArray = JSONArray(image)
            val count = jsonArray.length()

            for (i in 0 until count) {
                val obj = jsonArray.optJSONObject(i)
                if (obj.has("width")) {
                    val width = obj.optInt("width")
                    // This local url shadows the property, so the push's own url is not changed
                    // here.
                    val url = obj.optString("url")
                    when (width) {
                        50 -> image_50 = url
                        100 -> image_100 = url
                        200 -> image_200 = url
                    }
                }
            }
        }

        if (fields.containsKey("sound"))
            // Any value except the exact text "false" counts as true, so "0" or "False" still
            // leave sound on.
            sound = fields["sound"] != "false"

        if (fields.containsKey("title"))
            title = fields["title"]

        if (fields.containsKey("to_id"))
            to_id = fields["to_id"]?.toInt() ?: 0

        if (fields.containsKey("group_id"))
            group_id = fields["group_id"]

        // The context entry is a JSON object, and each key is applied only if present. optInt
        // yields 0 when a value cannot be read as a number, and optString yields text even for
        // non-string values.
        if (fields.containsKey("context")) {
            val context = fields["context"]
            val jsonObject = JSONObject(context)

            if (jsonObject.has("feedback"))
                feedback = jsonObject.optBoolean("feedback")

            if (jsonObject.has("reply_id"))
                reply_id = jsonObject.optInt("reply_id")

            if (jsonObject.has("item_id"))
                item_id = jsonObject.optInt("item_id")

            if (jsonObject.has("owner_id"))
                owner_id = jsonObject.optInt("owner_id")

            if (jsonObject.has("type"))
                type = jsonObject.optString("type")
        }
    }

    /**
     * The write order and types here define the Parcel layout that the Parcel constructor reads
     * back: 21 values, with booleans written as 1/0 bytes.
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
        parcel.writeInt(item_id)
        parcel.writeInt(owner_id)
        parcel.writeString(type)
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    // The numeric id of a like push is the liked item's id
    override fun getId(): Int {
        return item_id
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PushVkLike> = object : Parcelable.Creator<PushVkLike> {
            override fun createFromParcel(p: Parcel): PushVkLike {
                return PushVkLike(p)
            }

            override fun newArray(size: Int): Array<PushVkLike?> {
                return arrayOfNulls(size)
            }
        }
    }
}
