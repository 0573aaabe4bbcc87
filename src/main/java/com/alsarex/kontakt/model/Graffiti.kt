/*
 * Models a graffiti attachment with id, owner, image url, size and an optional access key, built
 * from JSON or restored from a Parcel. toAttachmentString turns it into a doc-prefixed attachment
 * reference. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKAttachments

import org.json.JSONObject

class Graffiti : VKAttachments.VKApiAttachment {
    var graffitiId: Int = 0
    var owner_id: Int = 0
    var url: String = ""
    var width: Int = 0
    var height: Int = 0
    var access_key: String? = null

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        graffitiId = parcel.readInt()
        owner_id = parcel.readInt()
        // A null string from the parcel keeps url at its non-null initial value.
        url = parcel.readString() ?: url
        width = parcel.readInt()
        height = parcel.readInt()
        access_key = parcel.readString()
    }

    constructor(jsonObject: JSONObject) : this() {
        // Keys absent from the JSON leave the matching field at its default.
        if(jsonObject.has(FIELD_ID)) graffitiId = jsonObject.optInt(FIELD_ID)
        if(jsonObject.has("owner_id")) owner_id = jsonObject.optInt("owner_id")
        if(jsonObject.has("url")) url = jsonObject.optString("url")
        if(jsonObject.has("width")) width = jsonObject.optInt("width")
        if(jsonObject.has("height")) height = jsonObject.optInt("height")
        if(jsonObject.has("access_key")) access_key = jsonObject.optString("access_key")
    }

    override fun getId(): Int {
        return graffitiId
    }

    override fun getType(): String {
        return "graffiti"
    }

    override fun toAttachmentString(): CharSequence {
        // Here id is getId(), which is graffitiId. For example, owner 10 and id 7 give doc10_7,
        // and with access key k they give doc10_7_k. A null or empty key drops the third part.
        return if(access_key.isNullOrEmpty()) {
            "doc${owner_id}_$id"
        } else {
            "doc${owner_id}_${id}_$access_key"
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(graffitiId)
        dest.writeInt(owner_id)
        dest.writeString(url)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(access_key)
    }

    companion object {

        const val FIELD_ID = "id"

        @JvmField
        val CREATOR: Parcelable.Creator<Graffiti> = object : Parcelable.Creator<Graffiti> {
            override fun createFromParcel(`in`: Parcel): Graffiti {
                return Graffiti(`in`)
            }

            override fun newArray(size: Int): Array<Graffiti> {
                return Array(size) { Graffiti() }
            }
        }
    }
}
