/*
 * Wraps a document as an attachment with the display name "doc", unless the four-argument
 * constructor gives another name. The URI can come as a String, which is parsed, or as a Uri.
 * Parceling goes through Attachment alone.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVKDoc  : Attachment<Any> {

    /**
     * Mutable and 0 until a caller sets it. It is neither read by the parcel constructor nor
     * written by this class, so an instance rebuilt from a parcel has docId 0.
     */
    var docId: Long = 0

    constructor(
        id: Long,
        uri: String,
        data: Any?
    ) : super(
        id = id,
        uri = Uri.parse(uri),
        disName = "doc",
        data = data
    )

    constructor(
        id: Long,
        uri: Uri,
        data: Any?
    ) : super(
        id = id,
        uri = uri,
        disName = "doc",
        data = data
    )

    constructor(parcelIn: Parcel) : super(parcelIn)

    /**
     * The only constructor that lets the caller choose the display name instead of "doc".
     */
    constructor(
        id: Long,
        uri: Uri,
        displayName: String,
        data: Any?
    ) : super(
        id = id,
        uri = uri,
        disName = displayName,
        data = data
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardVKDoc> =
            object : Parcelable.Creator<KeyboardVKDoc> {
                override fun createFromParcel(parcel: Parcel): KeyboardVKDoc {
                    return KeyboardVKDoc(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardVKDoc?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
