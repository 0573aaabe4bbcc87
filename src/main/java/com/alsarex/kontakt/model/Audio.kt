/*
 * Adds no fields of its own: both constructors and writeToParcel delegate to VKApiAudio, and its
 * CREATOR rebuilds an Audio from a parcel.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiAudio
import org.json.JSONObject

class Audio : VKApiAudio {

    constructor()  {}

    constructor(jsonObject: JSONObject)  : super(jsonObject) {}

    constructor(parcel: Parcel)  : super(parcel) {}

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<Audio> = object : Parcelable.Creator<Audio> {
            override fun createFromParcel(parcel: Parcel): Audio {
                return Audio(parcel)
            }

            // Returns an array whose slots all hold empty Audio instances rather than nulls.
            override fun newArray(size: Int): Array<Audio?> {
                val newArray = arrayOfNulls<Audio>(size)
                for (i in 0 until size) {
                    newArray[i] = Audio()
                }
                return newArray
            }
        }
    }
}
