package com.quavito.flexinput.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

/**
 * Every instance carries the same fixed values: id 0, an empty display name and an empty list as
 * data. There are no constructor parameters.
 */
class KeyboardPostAttachment : Attachment<Any>(
    id = 0L,
    uri = Uri.parse("https://vk.com"),
    disName = "",
    data = ArrayList<Any>()
) {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardVkCommentAttachment> =
            object : Parcelable.Creator<KeyboardVkCommentAttachment> {
                override fun createFromParcel(parcel: Parcel): KeyboardVkCommentAttachment {
                    return KeyboardVkCommentAttachment(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardVkCommentAttachment?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
