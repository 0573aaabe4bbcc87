/*
 * Carries the caller and call identifiers of an incoming call push. It is built either from a push
 * Bundle or from a Parcel, and is written back to a Parcel so it can pass between Android
 * components; getId exposes call_id.
 */
package com.alsarex.kontakt.push

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable

class PushVkCall : Parcelable, Identifiable {
    var call_id: Int = 0
    var from_id: Int = 0
    var first_name: String? = null
    var last_name: String? = null
    var photo_medium_rec: String? = null

    override fun getId(): Int = call_id

    constructor()

    /**
     * Missing keys leave call_id and from_id at 0 and the strings null, because those are the
     * Bundle getters' defaults.
     */
    constructor(bundle: Bundle) : this() {
        call_id = bundle.getInt("call_id")
        from_id = bundle.getInt("from_id")
        first_name = bundle.getString("first_name")
        last_name = bundle.getString("last_name")
        photo_medium_rec = bundle.getString("photo_medium_rec")
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts every field after the change.
     */
    constructor(parcel: Parcel) : this() {
        call_id = parcel.readInt()
        from_id = parcel.readInt()
        first_name = parcel.readString()
        last_name = parcel.readString()
        photo_medium_rec = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(call_id)
        parcel.writeInt(from_id)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(photo_medium_rec)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushVkCall> = object : Parcelable.Creator<PushVkCall> {
            override fun createFromParcel(parcel: Parcel) = PushVkCall(parcel)

            override fun newArray(size: Int): Array<PushVkCall?> {
                return arrayOfNulls(size)
            }
        }
    }
}
