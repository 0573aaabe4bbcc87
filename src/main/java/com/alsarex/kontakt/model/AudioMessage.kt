/*
 * Models a voice message attachment: its id, owner, duration, waveform samples, audio links and
 * optional access key. It is built either from a JSON response object or from a Parcel, and
 * writeToParcel writes the fields in the exact order the Parcel constructor reads them.
 * toAttachmentString forms the reference from owner id, id and key.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKAttachments
import org.json.JSONObject

class AudioMessage : VKAttachments.VKApiAttachment {

    var duration: Int = 0
    /**
     * One int per waveform sample; starts empty and is replaced only when the JSON holds a
     * "waveform" array.
     */
    var waveform: IntArray = IntArray(0)
    var link_ogg: String = ""
    var link_mp3: String = ""
    var access_key: String? = null

    var audioMessageId: Int = 0
    var owner_id: Int = 0

    constructor()  {}

    /**
     * Creates object using json response object.
     * @param jsonObject - json data.
     */
    constructor(jsonObject: JSONObject)  : this() {
        // Each field is set only when its key is present, so missing keys keep the defaults;
        // optInt still yields 0 for a value that is not a number.
        if (jsonObject.has(FIELD_ID)) {
            audioMessageId = jsonObject.optInt(FIELD_ID)
        }
        if (jsonObject.has("owner_id")) {
            owner_id = jsonObject.optInt("owner_id")
        }
        if (jsonObject.has("duration")) {
            duration = jsonObject.optInt("duration")
        }
        val waveform_json = jsonObject.optJSONArray("waveform")
        if (waveform_json != null) {
            // The array is sized from the JSON array, and non-numeric samples become 0; for
            // example, [3, "x", 5] becomes [3, 0, 5].
            waveform = IntArray(waveform_json.length())
            val len = waveform_json.length()
            for (i in 0 until len) {
                waveform[i] = waveform_json.optInt(i)
            }
        }
        if (jsonObject.has("link_ogg")) {
            link_ogg = jsonObject.optString("link_ogg")
        }
        if (jsonObject.has("link_mp3")) {
            link_mp3 = jsonObject.optString("link_mp3")
        }
        if (jsonObject.has("access_key")) {
            access_key = jsonObject.optString("access_key")
        }
    }

    /**
     * Reads id, owner, duration, waveform, ogg link, mp3 link and access key in that order; a null
     * array or string read from the parcel falls back to the default value.
     */
    constructor(parcel: Parcel)  : this() {
        audioMessageId = parcel.readInt()
        owner_id = parcel.readInt()
        duration = parcel.readInt()
        waveform = parcel.createIntArray() ?: waveform
        link_ogg = parcel.readString() ?: link_ogg
        link_mp3 = parcel.readString() ?: link_mp3
        access_key = parcel.readString()
    }

    override fun getId(): Int {
        return audioMessageId
    }

    override fun getType(): String {
        return Attachments.TYPE_AUDIO_MESSAGE
    }

    override fun toAttachmentString(): CharSequence {
        // An empty key is treated like a missing one. Built from the TYPE_DOC prefix, the owner id
        // and the id; for example, owner 5 and id 7 give "doc5_7", or "doc5_7_abc" with key "abc".
        return if (access_key == null || access_key!!.length == 0) {
            "${Attachments.TYPE_DOC}${owner_id}_${getId()}"
        } else {
            "${Attachments.TYPE_DOC}${owner_id}_${getId()}_$access_key"
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must stay in step with the Parcel constructor above.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(audioMessageId)
        dest.writeInt(owner_id)
        dest.writeInt(duration)
        dest.writeIntArray(waveform)
        dest.writeString(link_ogg)
        dest.writeString(link_mp3)
        dest.writeString(access_key)
    }

    companion object {

        const val FIELD_ID = "id"

        @JvmField
        var CREATOR: Parcelable.Creator<AudioMessage> = object : Parcelable.Creator<AudioMessage> {
            override fun createFromParcel(parcel: Parcel): AudioMessage {
                return AudioMessage(parcel)
            }

            // Fills every slot with an empty AudioMessage rather than leaving nulls.
            override fun newArray(size: Int): Array<AudioMessage?> {
                val newArray = arrayOfNulls<AudioMessage>(size)
                for (i in 0 until size) {
                    newArray[i] = AudioMessage()
                }
                return newArray
            }
        }
    }
}
