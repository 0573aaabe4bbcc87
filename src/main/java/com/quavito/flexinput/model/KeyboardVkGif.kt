/*
 * Models a GIF as an Attachment of type "gif". Callers pass the location either as a string, which
 * is parsed, or as a Uri used as given. No extra state is kept, so CREATOR restores instances
 * through Attachment's own Parcel constructor.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkGif : Attachment<Any> {
    internal constructor(parcelIn: Parcel) : super(parcelIn)

    constructor(attachmentId: Long, uri: String, data: Any): super(
        attachmentId, Uri.parse(uri), "gif", data)

    constructor(attachmentId: Long, uri: Uri, data: Any): super(
        attachmentId, uri, "gif", data)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkGif> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkGif {
                return KeyboardVkGif(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkGif?> {
                return arrayOfNulls(size)
            }
        }
    }
}
