/*
 * Holds a gift attachment made of a numeric id and three thumbnail URLs at sizes 48, 96 and 256,
 * filled either from a JSON object or from a Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order, id first and then the three thumbnails, because the CREATOR rebuilds
 * each instance by reading the values back in that sequence.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKAttachments

import org.json.JSONObject

class Gift : VKAttachments.VKApiAttachment {
    var giftId: Int = 0
    var thumb48: String? = null
    var thumb96: String? = null
    var thumb256: String? = null

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        giftId = parcel.readInt()
        thumb48 = parcel.readString()
        thumb96 = parcel.readString()
        thumb256 = parcel.readString()
    }

    constructor(jsonObject: JSONObject) : this() {
        // Each field is set only when its key is present, so a missing key leaves the id at 0 and
        // that thumbnail at null.
        if(jsonObject.has(FIELD_ID)) giftId = jsonObject.optInt(FIELD_ID)
        if(jsonObject.has(FIELD_THUMB_48)) thumb48 = jsonObject.optString(FIELD_THUMB_48)
        if(jsonObject.has(FIELD_THUMB_96)) thumb96 = jsonObject.optString(FIELD_THUMB_96)
        if(jsonObject.has(FIELD_THUMB_256)) thumb256 = jsonObject.optString(FIELD_THUMB_256)
    }

    override fun getId(): Int {
        return giftId
    }

    override fun getType(): String {
        return "gift"
    }

    override fun toAttachmentString(): CharSequence {
        return ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(giftId)
        dest.writeString(thumb48)
        dest.writeString(thumb96)
        dest.writeString(thumb256)
    }

    companion object {

        const val FIELD_ID = "id"
        const val FIELD_THUMB_48 = "thumb_48"
        const val FIELD_THUMB_96 = "thumb_96"
        const val FIELD_THUMB_256 = "thumb_256"

        @JvmField
        val CREATOR: Parcelable.Creator<Gift> = object : Parcelable.Creator<Gift> {
            override fun createFromParcel(`in`: Parcel): Gift {
                return Gift(`in`)
            }

            override fun newArray(size: Int): Array<Gift> {
                // Fills the array with fresh empty gifts rather than nulls.
                return Array(size) { Gift() }
            }
        }
    }
}
