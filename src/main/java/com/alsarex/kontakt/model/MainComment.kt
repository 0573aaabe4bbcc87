/*
 * Pairs a Comment with an int level and carries both as a Parcelable, taking its id from the
 * wrapped comment. The comment is written first and the level second, and the Parcel constructor
 * reads them in that order.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class MainComment : VKApiModel, Identifiable {

    val comment: Comment
    val level: Int

    override fun getId(): Int {
        return comment.getId()
    }

    constructor(level: Int, comment: Comment) {
        this.comment = comment
        this.level = level
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The comment goes in as a nested parcelable, followed by the level.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeParcelable(comment, i)
        parcel.writeInt(level)
    }

    constructor(`in`: Parcel) {
        // If the nested comment reads back as null, a fresh Comment() is used, so the comment
        // property is never null.
        this.comment = `in`.readParcelable(Comment::class.java.classLoader) ?: Comment()
        this.level = `in`.readInt()
    }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<MainComment> = object : Parcelable.Creator<MainComment> {
            override fun createFromParcel(`in`: Parcel): MainComment {
                return MainComment(`in`)
            }

            override fun newArray(size: Int): Array<MainComment?> {
                return arrayOfNulls(size)
            }
        }
    }

}
