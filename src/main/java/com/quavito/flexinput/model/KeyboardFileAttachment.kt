/*
 * Attachment carrying a string as its data, with its own CREATOR so parcels rebuild this subtype.
 * A parcel round trip keeps id, uri and name, because Attachment writes only those, so restored
 * data is null.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardFileAttachment : Attachment<String> {

    constructor(id: Long, uri: Uri, name: String, d: String?) : super(id, uri, name, d)

    /**
     * Reads fields in the order Attachment writes them.
     */
    constructor(`in`: Parcel) : super(`in`)

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardFileAttachment> = object : Parcelable.Creator<KeyboardFileAttachment> {
            override fun createFromParcel(source: Parcel): KeyboardFileAttachment {
                return KeyboardFileAttachment(source)
            }

            override fun newArray(size: Int): Array<KeyboardFileAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }

}
