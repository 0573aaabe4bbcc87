/*
 * Holds a message template with an id, its text, a free flag, and sender and recipient sex
 * strings. It can be created empty, from an id, from JSON through parse, or from a Parcel.
 * writeToParcel and the Parcel constructor share one field order and must change together.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class KTemplate : VKApiModel, Identifiable {
    var templateId: Int = 0
    var text: String? = null
    var isFree: Boolean = false
    var senderSex: String? = null
    var recipientSex: String? = null

    constructor() {

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getId(): Int {
        return templateId
    }

    /**
     * The free flag is written as a single byte, 1 or 0, which the Parcel constructor reads back
     * as non-zero.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(templateId)
        parcel.writeString(text)
        parcel.writeByte((if (isFree) 1 else 0).toByte())
        parcel.writeString(senderSex)
        parcel.writeString(recipientSex)
    }

    constructor(parcel: Parcel) : this() {
        templateId = parcel.readInt()
        text = parcel.readString()
        isFree = parcel.readByte().toInt() != 0
        senderSex = parcel.readString()
        recipientSex = parcel.readString()
    }

    constructor(jsonObject: JSONObject) : this() {
        parse(jsonObject)
    }

    constructor(templateId: Int) : this() {
        this.templateId = templateId
    }

    /**
     * Keeps the raw JSON in the inherited fields, and each property is overwritten only when its
     * key exists, so reparsing keeps old values for missing keys.
     */
    override fun parse(jsonObject: JSONObject): KTemplate {
        fields = jsonObject
        if (jsonObject.has("id")) {
            templateId = jsonObject.optInt("id")
        }
        if (jsonObject.has("text")) {
            text = jsonObject.optString("text")
        }
        if (jsonObject.has("is_free")) {
            // A value that is neither a boolean nor the string true or false yields false.
            isFree = jsonObject.optBoolean("is_free")
        }
        if (jsonObject.has("sender_sex")) {
            senderSex = jsonObject.optString("sender_sex")
        }
        if (jsonObject.has("recipient_sex")) {
            recipientSex = jsonObject.optString("recipient_sex")
        }
        return this
    }

    /**
     * Naming the companion CREATOR exposes it as the static creator that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<KTemplate> {
        override fun createFromParcel(parcel: Parcel): KTemplate {
            return KTemplate(parcel)
        }

        override fun newArray(size: Int): Array<KTemplate?> {
            return arrayOfNulls(size)
        }
    }
}
