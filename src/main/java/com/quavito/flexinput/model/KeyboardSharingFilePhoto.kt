/*
 * Wraps a shared photo file as an Attachment with String data. Both constructors hand everything
 * straight to Attachment, with displayName as its disName. Parceling relies wholly on Attachment,
 * since this class adds no fields.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardSharingFilePhoto : Attachment<String> {

    constructor(parcelIn: Parcel) : super(parcelIn)

    /**
     * Builds directly from known values; data may be null.
     */
    constructor(id: Long, uri: Uri, displayName: String, data: String?) : super(id, uri, displayName, data)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardSharingFilePhoto> =
            object : Parcelable.Creator<KeyboardSharingFilePhoto> {
                override fun createFromParcel(parcel: Parcel): KeyboardSharingFilePhoto {
                    return KeyboardSharingFilePhoto(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardSharingFilePhoto?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
