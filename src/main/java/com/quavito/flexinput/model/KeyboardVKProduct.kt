/*
 * Wraps a product as an attachment with the fixed display name "market". The id comes in as an Int
 * and is widened to Long for Attachment, and the URI is parsed from a String. Parceling relies
 * wholly on Attachment.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVKProduct : Attachment<Any> {

    constructor(
        id: Int,
        uri: String,
        data: Any?
    ) : super(
        id = id.toLong(),
        uri = Uri.parse(uri),
        disName = "market",
        data = data
    )

    constructor(parcelIn: Parcel) : super(parcelIn)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardVKProduct> =
            object : Parcelable.Creator<KeyboardVKProduct> {
                override fun createFromParcel(parcel: Parcel): KeyboardVKProduct {
                    return KeyboardVKProduct(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardVKProduct?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
