/*
 * Pairs a comment with its nesting level and carries both through a Parcel: level first, then the
 * comment as a nested Parcelable.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

class TreeCommentsInput : Parcelable {

    var level = 0
    var comment: Comment? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TreeCommentsInput> = object : Parcelable.Creator<TreeCommentsInput> {
            override fun createFromParcel(`in`: Parcel): TreeCommentsInput {
                return TreeCommentsInput(`in`)

            }

            override fun newArray(size: Int): Array<TreeCommentsInput?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(`in`: Parcel) {
        level = `in`.readInt()
        // The comment stays nullable because readParcelable returns null when null was written.
        // The Comment class loader is needed to find its CREATOR.
        comment = `in`.readParcelable(Comment::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(level)
        dest.writeParcelable(comment, flags)
    }

    constructor(level: Int, comment: Comment) {
        this.level = level
        this.comment = comment
    }

}
