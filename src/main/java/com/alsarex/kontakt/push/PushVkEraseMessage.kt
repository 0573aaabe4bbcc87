/*
 * Holds one erase-message push payload. It is built either from a flat map of string fields or
 * from a Parcel, and is written back to a Parcel so it can be passed between Android components.
 * The map constructor copies the plain fields and expands the JSON "items" object into three views
 * of the same data: a per-peer map of message ids, a list of distinct peer ids and a list of
 * distinct message ids. writeToParcel and the Parcel constructor must keep the same field order,
 * and CREATOR connects the Parcel constructor to the Parcelable machinery.
 */
package com.alsarex.kontakt.push

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.vk.sdk.api.model.Identifiable
import org.json.JSONException
import org.json.JSONObject

class PushVkEraseMessage : android.os.Parcelable, Identifiable {

    var body: String? = null
    var from: String? = null
    var icon: String? = null
    var time: Long = 0
    var category: String? = null
    var badge: Int = 0
    var sound: Boolean = true
    var title: String? = null
    var to_id: Int = 0
    /**
     * Distinct peer ids, in the order their keys were read from "items".
     */
    var peerIds = ArrayList<Long>()
    /**
     * Distinct message ids across all peers; if two peers share message id 7, it is stored once
     * here but appears in both peers' lists in items.
     */
    var messageIds = ArrayList<Int>()
    /**
     * Maps each peer id to the message ids read for it.
     */
    var items = HashMap<Long, ArrayList<Int>>()

    constructor()

    /**
     * Each key is optional, and an absent key leaves the default. toLong and toInt throw
     * NumberFormatException on non-numeric text; the elvis fallback to 0 only covers a null value.
     */
    constructor(fields: Map<String, String>) {
        val json: JSONObject
        if (fields.containsKey("body")) {
            body = fields["body"]
        }
        if (fields.containsKey("from")) {
            from = fields["from"]
        }
        if (fields.containsKey("icon")) {
            icon = fields["icon"]
        }
        if (fields.containsKey("time")) {
            time = fields["time"]?.toLong() ?: 0
        }
        if (fields.containsKey("category")) {
            category = fields["category"]
        }
        if (fields.containsKey("badge")) {
            badge = fields["badge"]?.toInt() ?: 0
        }
        if (fields.containsKey("sound")) {
            // Only the exact text "false" turns sound off; "0" or "False" leave it true.
            sound = if (fields["sound"] == "false") false else true
        }
        if (fields.containsKey("title")) {
            title = fields["title"]
        }
        if (fields.containsKey("to_id")) {
            to_id = fields["to_id"]?.toInt() ?: 0
        }
        if (fields.containsKey("items")) {
            // Keys are peer ids, values are message ids
            json = JSONObject(fields["items"])
            // Example: {"42": 7, "99": 7} gives items {42:[7], 99:[7]}, peerIds [42, 99] and
            // messageIds [7]. optInt yields 0 for a value that is not a number, and each key must
            // parse as a Long.
            json.keys().forEach {
                try {
                    val messageId = json.optInt(it)
                    val peerId = it.toLong()
                    // JSON keys are unique, so this loop adds one id to each list; the check
                    // creates the list before the first add.
                    if (!items.containsKey(peerId)) {
                        items[peerId] = ArrayList()
                    }
                    items[peerId]?.add(messageId)
                    if (!peerIds.contains(peerId)) {
                        peerIds.add(peerId)
                    }

                    if (!messageIds.contains(messageId)) {
                        messageIds.add(messageId)
                    }
                } catch (ex: JSONException) {
                    Log.e("PushVkEraseMessage", ex.message ?: ex.toString())
                }
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other makes
     * every later field read the wrong bytes.
     */
    constructor(parcel: Parcel) : this() {
        body = parcel.readString()
        from = parcel.readString()
        icon = parcel.readString()
        time = parcel.readLong()
        category = parcel.readString()
        badge = parcel.readInt()
        sound = parcel.readByte().toInt() != 0
        title = parcel.readString()
        to_id = parcel.readInt()
        // Peer Ids
        var size = parcel.readInt()
        for (i in 0 until size) {
            peerIds.add(parcel.readLong())
        }
        // Message Ids
        size = parcel.readInt()
        for (i in 0 until size) {
            messageIds.add(parcel.readInt())
        }
        // Items
        val itemsSize = parcel.readInt()
        // Each map entry is its key, then its list size, then the ids. The map is rebuilt entry by
        // entry, so the HashMap iteration order on the writing side does not matter.
        for (i in 0 until itemsSize) {
            val key = parcel.readLong()
            val ids = ArrayList<Int>()
            val idsSize = parcel.readInt()
            for (j in 0 until idsSize) {
                ids.add(parcel.readInt())
            }
            items[key] = ids
        }
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(body)
        parcel.writeString(from)
        parcel.writeString(icon)
        parcel.writeLong(time)
        parcel.writeString(category)
        parcel.writeInt(badge)
        // The Boolean is written as one byte, 1 or 0, which the reader turns back with a != 0
        // test.
        parcel.writeByte((if (sound) 1 else 0).toByte())
        parcel.writeString(title)
        parcel.writeInt(to_id)
        // Peer Ids
        parcel.writeInt(peerIds.size)
        for (i in peerIds) {
            parcel.writeLong(i)
        }
        // Message Ids
        parcel.writeInt(messageIds.size)
        for (i in messageIds) {
            parcel.writeInt(i)
        }
        // Items
        parcel.writeInt(items.size)
        for ((key, value) in items) {
            parcel.writeLong(key)
            parcel.writeInt(value.size)
            for (i in value) {
                parcel.writeInt(i)
            }
        }
    }

    /**
     * Always 0, so ids do not tell instances of this type apart.
     */
    override fun getId(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushVkEraseMessage> {
            override fun createFromParcel(parcel: Parcel): PushVkEraseMessage {
                return PushVkEraseMessage(parcel)
            }

            override fun newArray(size: Int): Array<PushVkEraseMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
