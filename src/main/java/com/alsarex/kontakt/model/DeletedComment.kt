/*
 * Wraps a Comment, parcels it as one nested parcelable, and uses the comment's id as its own.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class DeletedComment(var comment: Comment) : VKApiModel(), Identifiable{

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<DeletedComment> = object : Parcelable.Creator<DeletedComment> {
            override fun createFromParcel(parcel: Parcel) = DeletedComment(parcel)

            override fun newArray(size: Int): Array<DeletedComment?> {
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
     * A null read from the parcel falls back to an empty Comment(), so comment is never null after
     * restoring.
     */
    constructor(parcel: Parcel): this(parcel.readParcelable<Comment>(Comment::class.java.classLoader) ?: Comment())
}
