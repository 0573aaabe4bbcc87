/*
 * Builds a comment attachment from no arguments: id 0, a fixed site Uri, type "comment" and a
 * fresh empty mutable list as data. It adds no fields, so parceling is Attachment's alone and
 * CREATOR just calls the Parcel constructor.
 */
package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class KeyboardVkCommentAttachment : Attachment<Any> {
    internal constructor(parcelIn: Parcel) : super(parcelIn)

    constructor(): super(
        0L, Uri.parse("https://vk.com"), "comment", mutableListOf<Any>())

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<KeyboardVkCommentAttachment> {
            override fun createFromParcel(parcel: Parcel): KeyboardVkCommentAttachment {
                return KeyboardVkCommentAttachment(parcel)
            }

            override fun newArray(size: Int): Array<KeyboardVkCommentAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
