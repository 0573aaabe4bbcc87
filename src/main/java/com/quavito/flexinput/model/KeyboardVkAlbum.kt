/*
 * Wraps an album as an attachment with the fixed display name "album". Its value constructor takes
 * a Long id and parses the String into a Uri; parceling relies wholly on Attachment because this
 * class adds no fields.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkAlbum : Attachment<Any> {

    constructor(
        id: Long,
        uri: String,
        data: Any?
    ) : super(
        id = id,
        uri = Uri.parse(uri),
        disName = "album",
        data = data
    )

    constructor(parcelIn: Parcel) : super(parcelIn)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardVkAlbum> =
            object : Parcelable.Creator<KeyboardVkAlbum> {
                override fun createFromParcel(parcel: Parcel): KeyboardVkAlbum {
                    return KeyboardVkAlbum(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardVkAlbum?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
