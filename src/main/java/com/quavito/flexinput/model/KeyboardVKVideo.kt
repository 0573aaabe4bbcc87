/*
 * Wraps a video as an attachment with the fixed display name "video". It can be built from an Int
 * id and a String URI, which is widened and parsed, or from a Long id and a ready Uri. Parceling
 * relies wholly on Attachment, since this class adds no fields.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVKVideo : Attachment<Any> {

    /**
     * The Int id is widened to Long, so 7 becomes 7L.
     */
    constructor(
        id: Int,
        uri: String,
        data: Any?
    ) : super(
        id = id.toLong(),
        uri = Uri.parse(uri),
        disName = "video",
        data = data
    )

    constructor(
        id: Long,
        uri: Uri,
        data: Any?
    ) : super(
        id = id,
        uri = uri,
        disName = "video",
        data = data
    )

    constructor(parcelIn: Parcel) : super(parcelIn)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardVKVideo> =
            object : Parcelable.Creator<KeyboardVKVideo> {
                override fun createFromParcel(parcel: Parcel): KeyboardVKVideo {
                    return KeyboardVKVideo(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardVKVideo?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
