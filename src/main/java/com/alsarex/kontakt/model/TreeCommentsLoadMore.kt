/*
 * Pairs a comment with a nesting level, like TreeCommentsInput, but holds the comment as a
 * non-null lateinit property. Both values round-trip through a Parcel, level first.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

class TreeCommentsLoadMore : Parcelable {

    var level = 0
    /**
     * Reading comment before a constructor assigns it throws, so both constructors must set it.
     */
    lateinit var comment: Comment

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TreeCommentsLoadMore> = object : Parcelable.Creator<TreeCommentsLoadMore> {
            override fun createFromParcel(`in`: Parcel): TreeCommentsLoadMore {
                return TreeCommentsLoadMore(`in`)

            }

            override fun newArray(size: Int): Array<TreeCommentsLoadMore?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(`in`: Parcel) {
        level = `in`.readInt()
        // writeToParcel always writes the comment, since both constructors set it.
        comment = `in`.readParcelable(Comment::class.java.classLoader)!!
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the Parcel constructor: level, then comment.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(level)
        dest.writeParcelable(comment, flags)
    }

    constructor(level: Int, comment: Comment) {
        this.level = level
        this.comment = comment
    }

}
