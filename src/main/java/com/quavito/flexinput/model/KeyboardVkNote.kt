/*
 * Models a note as an Attachment built from a string Uri and tagged with the type string "album".
 * It holds no state of its own, so parceling is inherited and CREATOR delegates to the Parcel
 * constructor.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkNote : Attachment<Any> {
    internal constructor(parcelIn: Parcel) : super(parcelIn)

    constructor(attachmentId: Long, uri: String, data: Any): super(
        attachmentId, Uri.parse(uri), "album", data)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkNote> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkNote {
                return KeyboardVkNote(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkNote?> {
                return arrayOfNulls(size)
            }
        }
    }
}
