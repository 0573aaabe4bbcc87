/*
 * Represents a post attachment that carries no values of its own. Every instance has id 0, the
 * same fixed URI, an empty display name and an empty list as data, so a round trip through a
 * parcel gives back the same defaults.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

class KeyboardPostAttachment : Attachment<Any>(
    id = 0L,
    uri = Uri.parse("https://vk.com"),
    disName = "",
    data = ArrayList<Any>()
) {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardPostAttachment> =
            object : Parcelable.Creator<KeyboardPostAttachment> {
                override fun createFromParcel(parcel: Parcel): KeyboardPostAttachment {
                    // Reads past the fields that writeToParcel wrote, so items after it read right.
                    Attachment<Any>(parcel)
                    // The result is always a fresh default instance; the values just read are
                    // dropped.
                    return KeyboardPostAttachment()
                }

                override fun newArray(size: Int): Array<KeyboardPostAttachment?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
