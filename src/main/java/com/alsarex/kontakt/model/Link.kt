/*
 * Extends the VK link model with an optional photo, taken from the photo object in the JSON. The
 * base fields are parcelled first and the photo last, and the Parcel constructor reads them back
 * in that order.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiLink
import com.vk.sdk.api.model.VKApiPhoto
import org.json.JSONObject

class Link : VKApiLink {
    var photo: VKApiPhoto? = null

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // A missing photo key, or one that is not a JSON object, leaves photo null.
        photo = jsonObject.optJSONObject("photo")?.let { VKApiPhoto(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Written after all the base fields, which is why the Parcel constructor reads the photo
        // last.
        dest.writeParcelable(photo, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Link> = object : Parcelable.Creator<Link> {
            override fun createFromParcel(source: Parcel): Link {
                return Link(source)
            }

            override fun newArray(size: Int): Array<Link?> {
                val out = arrayOfNulls<Link>(size)
                for (i in 0 until size) {
                    out[i] = Link()
                }
                return out
            }
        }
    }

    /**
     * Reads VKApiLink's fields in the order its writeToParcel writes them.
     */
    constructor(parcel: Parcel) : super() {
        url = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        image_src = parcel.readString()
        preview_page = parcel.readString()
        // A photo written as null reads back as null.
        photo = parcel.readParcelable(VKApiPhoto::class.java.classLoader)
    }
    constructor() : super() {}
}
