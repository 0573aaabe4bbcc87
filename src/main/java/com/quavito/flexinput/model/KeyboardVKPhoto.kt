/*
 * Wraps a photo as an attachment with the fixed display name "photo". Its single value constructor
 * parses a String into the Uri, and parceling relies wholly on Attachment because this class adds
 * no fields.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVKPhoto : Attachment<Any> {

    /**
     * Uri.parse does not check the string, so a malformed value still gives a Uri.
     */
    constructor(
        id: Long,
        uri: String,
        data: Any?
    ) : super(
        id = id,
        uri = Uri.parse(uri),
        disName = "photo",
        data = data
    )

    constructor(parcelIn: Parcel) : super(parcelIn)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardVKPhoto> =
            object : Parcelable.Creator<KeyboardVKPhoto> {
                override fun createFromParcel(parcel: Parcel): KeyboardVKPhoto {
                    return KeyboardVKPhoto(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardVKPhoto?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
