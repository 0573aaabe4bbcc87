/*
 * Carries two counters, loaded and total, as a Parcelable that is set through either constructor
 * or the public fields.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

class CommentsLoadMore : Parcelable {
    var loaded: Int = 0
    var total: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        // Order must match the Parcel constructor: loaded first, then total.
        parcel.writeInt(loaded)
        parcel.writeInt(total)
    }

    constructor(parcel: Parcel) {
        loaded = parcel.readInt()
        total = parcel.readInt()
    }

    constructor(loaded: Int, total: Int) {
        this.loaded = loaded
        this.total = total
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CommentsLoadMore> = object : Parcelable.Creator<CommentsLoadMore> {
            override fun createFromParcel(parcel: Parcel): CommentsLoadMore {
                return CommentsLoadMore(parcel)
            }

            override fun newArray(size: Int): Array<CommentsLoadMore?> {
                // Unlike the other models here, slots are left null.
                return arrayOfNulls(size)
            }
        }
    }
}
