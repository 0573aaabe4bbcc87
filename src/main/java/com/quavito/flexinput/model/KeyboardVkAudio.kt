/*
 * Wraps an audio item as an attachment with the fixed display name "audio", plus a title and a
 * subtitle. Those two strings are written after Attachment's fields and read back in the same
 * order, so the two methods must keep matching sequences.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkAudio : Attachment<Any> {

    val title: String
    val subtitle: String

    constructor(
        id: Long,
        title: String,
        subtitle: String,
        uri: String,
        data: Any?
    ) : super(
        id = id,
        uri = Uri.parse(uri),
        disName = "audio",
        data = data
    ) {
        this.title = title
        this.subtitle = subtitle
    }

    /**
     * Reads Attachment's fields first, then title, then subtitle, the order writeToParcel uses. A
     * null read back becomes an empty string.
     */
    constructor(parcelIn: Parcel) : super(parcelIn) {
        title = parcelIn.readString() ?: ""
        subtitle = parcelIn.readString() ?: ""
    }

    /**
     * Any new field must go after subtitle here and be read in the same place in the parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(title)
        parcel.writeString(subtitle)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardVkAudio> =
            object : Parcelable.Creator<KeyboardVkAudio> {
                override fun createFromParcel(parcel: Parcel): KeyboardVkAudio {
                    return KeyboardVkAudio(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardVkAudio?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
