/*
 * Models graffiti as an Attachment of type "graffiti", building its Uri from a string. With no
 * fields of its own, writing and reading a Parcel are left to Attachment, and CREATOR just wraps
 * the Parcel constructor.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkGraffiti : Attachment<Any> {
    internal constructor(parcelIn: Parcel) : super(parcelIn)

    constructor(attachmentId: Long, uri: String, data: Any): super(
        attachmentId, Uri.parse(uri), "graffiti", data)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkGraffiti> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkGraffiti {
                return KeyboardVkGraffiti(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkGraffiti?> {
                return arrayOfNulls(size)
            }
        }
    }
}
