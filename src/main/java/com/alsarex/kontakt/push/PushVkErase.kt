/*
 * Holds a push that carries ids and group_ids as raw strings, with from kept as a String rather
 * than an Int. It is built either from the push's string map or from a Parcel produced by
 * writeToParcel, and the read and write orders must match value for value. getId returns 0 for
 * every instance.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable

class PushVkErase() : Parcelable, Identifiable {

    /**
     * group_ids and ids are stored exactly as the map's strings; nothing here splits or validates
     * them.
     */
    var group_ids: String? = null
    var ids: String? = null

    var body: String? = null

    /** Sender ID */
    var from: String? = null
    var icon: String? = null

    /** UNIXtime */
    var time: Long = 0L

    /** Notification icon badge */
    var badge: Int = 0

    /** Should be played sound notification */
    var sound: Boolean = true

    /** Notification title */
    var title: String? = null

    var to_id: Int = 0

    override fun getId(): Int {
        return 0
    }

    /**
     * Writes 10 values in the order the Parcel constructor reads them. sound goes as a 1/0 byte,
     * and the constructor treats any nonzero byte as true.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(group_ids)
        parcel.writeString(ids)
        parcel.writeString(body)
        parcel.writeString(from)
        parcel.writeString(icon)
        parcel.writeLong(time)
        parcel.writeInt(badge)
        parcel.writeByte((if (sound) 1 else 0).toByte())
        parcel.writeString(title)
        parcel.writeInt(to_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        group_ids = parcel.readString()
        ids = parcel.readString()
        body = parcel.readString()
        from = parcel.readString()
        icon = parcel.readString()
        time = parcel.readLong()
        badge = parcel.readInt()
        sound = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        to_id = parcel.readInt()
    }

    /**
     * Reads only body, group_ids, ids, from, icon and title. time, badge and to_id keep their
     * defaults even when the map holds them, and sound stays true whatever "sound" says.
     */
    constructor(fields: Map<String, String>) : this() {
        sound = true

        if (fields.containsKey("body")) {
            body = fields["body"]
        }

        if (fields.containsKey("group_ids")) {
            group_ids = fields["group_ids"]
        }

        if (fields.containsKey("ids")) {
            ids = fields["ids"]
        }

        if (fields.containsKey("from")) {
            from = fields["from"]
        }

        if (fields.containsKey("icon")) {
            icon = fields["icon"]
        }

        if (fields.containsKey("title")) {
            title = fields["title"]
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushVkErase> = object : Parcelable.Creator<PushVkErase> {
            override fun createFromParcel(parcel: Parcel): PushVkErase {
                return PushVkErase(parcel)
            }

            override fun newArray(size: Int): Array<PushVkErase?> {
                return arrayOfNulls(size)
            }
        }
    }
}
