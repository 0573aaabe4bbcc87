/*
 * Holds one wall-post push notification, built from a push payload map of strings and passed
 * between Android components as a Parcelable. The map constructor copies the keys it knows into
 * fields. It fills the WithImages links from a JSON array under "image" and reads feedback, item,
 * owner and type from a JSON object under "context". Its text id comes either from the post URL or
 * from the "id" key, depending on whether "subtype" is present. writeToParcel and the Parcel
 * constructor must list the same fields in the same order, and CREATOR ties them to the parcel
 * mechanism.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import org.json.JSONArray
import org.json.JSONObject

class PushVkPost() : Parcelable, Identifiable, WithImages {
    override fun describeContents(): Int {
        return 0
    }

    var image_type: String? = null
    var from_id: Int = 0
    /**
     * Text id of the post, read through postId; getId returns item_id instead.
     */
    private var stringId: String? = null
    var url: String? = null
    var body: String? = null
    var from: Int = 0
    var icon: String? = null
    override var image_50: String? = null
    override var image_100: String? = null
    override var image_200: String? = null
    var sound: Boolean = true
    var title: String? = null
    var to_id: Int = 0
    var time: Long = 0
    var badge: Int = 0
    var group_id: String? = null
    /**
     * Starts as true and changes only when the context object carries a "feedback" value.
     */
    var feedback: Boolean = true
    var item_id: Int = 0
    var owner_id: Int = 0
    var type: String? = null

    /**
     * Must mirror writeToParcel field for field; a mismatch makes every later read take the wrong
     * value.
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
        sound = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        to_id = parcel.readInt()
        group_id = parcel.readString()
        feedback = parcel.readByte() != 0.toByte()
        item_id = parcel.readInt()
        owner_id = parcel.readInt()
        type = parcel.readString()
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
        parcel.writeByte(if (feedback) 1 else 0)
        parcel.writeInt(item_id)
        parcel.writeInt(owner_id)
        parcel.writeString(type)
    }

    /**
     * Returns everything after the first "wall" in the URL, so "page/wall12_34" gives "12_34";
     * null or empty input gives null.
     */
    private fun resolveId(url: String?): String? {
        if (url == null || url.length == 0) return null
        val pos = url.indexOf("wall")
        return url.substring(pos + 4)
    }

    constructor(data: Map<String, String?>) : this() {
        if (data.containsKey("image_type")) image_type = data["image_type"]
        if (data.containsKey("from_id")) from_id = data["from_id"]?.let { Integer.parseInt(it) } ?: 0
        // When "subtype" is present, the "id" key is ignored. The id comes from the URL only for
        // the three post subtypes listed, and any other subtype leaves it null.
        if (data.containsKey("subtype")) {
            val subtype = data["subtype"]
            if (subtype == "wall_post" || subtype == "new_post" || subtype == "wall_publish") {
                if (data.containsKey("url")) {
                    stringId = resolveId(data["url"])
                }
            }
        } else if (data.containsKey("id")) {
            stringId = data["id"]
        }
        if (data.containsKey("url")) url = data["url"]
        if (data.containsKey("body")) body = data["body"]
        if (data.containsKey("icon")) icon = data["icon"]
        if (data.containsKey("time")) time = data["time"]?.toLong() ?: 0L
        // parseInt and toLong throw NumberFormatException on non-numeric text; a key mapped to
        // null gives 0.
        if (data.containsKey("badge")) badge = data["badge"]?.let { Integer.parseInt(it) } ?: 0
        // Stores only widths 50, 100 and 200, and a later entry of the same width overwrites an
        // earlier one.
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
        // Only the exact text "false" turns sound off; any other value, null included, keeps it
        // true.
        if (data.containsKey("sound")) sound = (data["sound"] != "false")
        if (data.containsKey("title")) title = data["title"]
        if (data.containsKey("to_id")) to_id = data["to_id"]?.let { Integer.parseInt(it) } ?: 0
        if (data.containsKey("group_id")) group_id = data["group_id"]
        if (data.containsKey("context")) {
            val context = JSONObject(data["context"])
            // optBoolean and optInt fall back to false and 0 when the value cannot be converted.
            if (context.has("feedback")) feedback = context.optBoolean("feedback")
            if (context.has("item_id")) item_id = context.optInt("item_id")
            if (context.has("owner_id")) owner_id = context.optInt("owner_id")
            if (context.has("type")) type = context.optString("type")
        }
    }

    val postId: String?
        get() = this.stringId

    fun setId(id: String?) {
        this.stringId = id
    }

    /**
     * Returns item_id from the context, which is 0 when no context supplied it.
     */
    override fun getId(): Int {
        return item_id
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, where the Parcelable mechanism looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PushVkPost> = object : Parcelable.Creator<PushVkPost> {
            override fun createFromParcel(parcel: Parcel): PushVkPost {
                return PushVkPost(parcel)
            }

            override fun newArray(size: Int): Array<PushVkPost?> {
                return arrayOfNulls(size)
            }
        }
    }
}
