/*
 * Wraps a SubComment, parcels it as one nested parcelable, and uses the sub-comment's id as its
 * own.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class DeletedSubComment(var comment: SubComment) : VKApiModel(), Identifiable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeletedSubComment> = object : Parcelable.Creator<DeletedSubComment> {
            override fun createFromParcel(parcel: Parcel) = DeletedSubComment(parcel)

            override fun newArray(size: Int): Array<DeletedSubComment?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getId(): Int {
        return comment.id
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(comment, flags)
    }

    /**
     * The !! makes restoring throw NullPointerException when the parcel holds null for the
     * comment. DeletedComment substitutes an empty Comment in that case instead.
     */
    constructor(parcel: Parcel): this(parcel.readParcelable<SubComment>(SubComment::class.java.classLoader)!!)
}
