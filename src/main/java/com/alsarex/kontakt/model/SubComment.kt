/*
 * Wraps a Comment with an integer level and parcels both, taking its id from the wrapped comment.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class SubComment : VKApiModel, Identifiable {

    val comment: Comment
    val level: Int

    override fun getId(): Int {
        return comment.getId()
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<SubComment> = object : Parcelable.Creator<SubComment> {
            override fun createFromParcel(parcel: Parcel): SubComment {
                return SubComment(parcel)
            }

            override fun newArray(size: Int): Array<SubComment?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(comment, flags)
        parcel.writeInt(level)
    }

    /**
     * The arguments come as level then comment, which is the reverse of the Parcel order.
     */
    constructor(level: Int, comment: Comment) {
        this.comment = comment
        this.level = level
    }

    constructor(parcel: Parcel) {
        // The !! throws a NullPointerException if the Parcel holds a null here. writeToParcel
        // writes the non-null comment first, then the level.
        comment = parcel.readParcelable(Comment::class.java.classLoader)!!
        level = parcel.readInt()
    }

}
