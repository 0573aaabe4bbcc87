package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkPoll : Attachment<Any> {
    /**
     * The uri string is parsed with Uri.parse and the attachment tagged "poll"; data goes to
     * Attachment as is.
     */
    constructor(attachmentId: Long, uri: String, data: Any): super(
        attachmentId, Uri.parse(uri), "poll", data)

    companion object {
        // Polls have no parcel constructor; they are read back as KeyboardVkAudio
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkAudio> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkAudio {
                return KeyboardVkAudio(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkAudio?> {
                return arrayOfNulls(size)
            }
        }
    }
}
