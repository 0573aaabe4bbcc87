/*
 * Models a poll as an Attachment of type "poll" whose Uri is parsed from a string. Nothing beyond
 * the base fields is stored, so the Parcel constructor defers to Attachment and CREATOR simply
 * calls it.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkPoll : Attachment<Any> {
    constructor(attachmentId: Long, uri: String, data: Any): super(
        attachmentId, Uri.parse(uri), "poll", data)

    internal constructor(parcelIn: Parcel) : super(parcelIn)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkPoll> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkPoll {
                return KeyboardVkPoll(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkPoll?> {
                return arrayOfNulls(size)
            }
        }
    }
}
