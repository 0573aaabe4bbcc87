/*
 * Adds a title and subtitle to an Attachment of type "link". Both are written after the base
 * fields and read back in the same order by the Parcel constructor, which CREATOR calls.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkLink : Attachment<Any> {
    var title: String = ""
        private set
    private var subtitle: String = ""

    constructor(attachmentId: Long, title: String, subtitle: String, uri: String, data: Any): super(
        attachmentId, Uri.parse(uri), "link", data) {
        this.title = title
        this.subtitle = subtitle
    }

    /**
     * The Parcel constructor reads title, then subtitle, after super, so this write order must
     * stay in step with it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)

        parcel.writeString(title)
        parcel.writeString(subtitle)
    }

    internal constructor(parcelIn: Parcel) : super(parcelIn) {
        // A null string leaves the field at its empty default.
        parcelIn.readString()?.let { title = it }
        parcelIn.readString()?.let { subtitle = it }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkLink> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkLink {
                return KeyboardVkLink(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkLink?> {
                return arrayOfNulls(size)
            }
        }
    }
}
