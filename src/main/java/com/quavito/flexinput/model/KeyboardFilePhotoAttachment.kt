/*
 * Photo attachment carrying a string as its data; it adds only its type and its own CREATOR to
 * Attachment. Parceling keeps id, uri and name but drops data, so a restored instance has null
 * data.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardFilePhotoAttachment : Attachment<String> {

    constructor(id: Long, uri: Uri, name: String, d: String?) : super(id, uri, name, d)

    /**
     * Reads id, uri and name in the order Attachment writes them.
     */
    constructor(`in`: Parcel) : super(`in`)

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardFilePhotoAttachment> = object : Parcelable.Creator<KeyboardFilePhotoAttachment> {
            override fun createFromParcel(source: Parcel): KeyboardFilePhotoAttachment {
                return KeyboardFilePhotoAttachment(source)
            }

            override fun newArray(size: Int): Array<KeyboardFilePhotoAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }

}
