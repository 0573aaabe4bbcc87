/*
 * Parcelable holder for a single nullable nextIndex string. writeToParcel writes it and the Parcel
 * constructor reads it back.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable

class ProgressItem : Parcelable {
    /**
     * May be null; a null written by writeToParcel is read back as null.
     */
    var nextIndex: String? = null

    constructor(nextIndex: String?) {
        this.nextIndex = nextIndex
    }

    constructor(parcel: Parcel) {
        nextIndex = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nextIndex)
    }

    companion object {
        /**
         * Declared as var, so code can reassign it.
         */
        @JvmField var CREATOR: Parcelable.Creator<ProgressItem> = object : Parcelable.Creator<ProgressItem> {
            override fun createFromParcel(parcel: Parcel): ProgressItem {
                return ProgressItem(parcel)
            }

            override fun newArray(size: Int): Array<ProgressItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
