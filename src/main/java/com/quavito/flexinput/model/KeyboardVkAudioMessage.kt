/*
 * Wraps an audio message as a generic Attachment tagged "audio_message", parsing the given string
 * into a Uri. All parceling is inherited, and CREATOR rebuilds instances through the Parcel
 * constructor, which hands the whole Parcel to Attachment.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkAudioMessage : Attachment<Any> {
    internal constructor(parcelIn: Parcel) : super(parcelIn)

    constructor(attachmentId: Long, uri: String, data: Any): super(
        attachmentId, Uri.parse(uri), "audio_message", data)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkAudioMessage> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkAudioMessage {
                return KeyboardVkAudioMessage(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkAudioMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
