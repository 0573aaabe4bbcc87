/*
 * Wraps a single Long date as a Parcelable. The parcel holds exactly that one long: writeToParcel
 * writes it, and the secondary constructor reads it back.
 */
package com.alsarex.kontakt.adapter.chat

import android.os.Parcel
import android.os.Parcelable

class DateHeader(val date: Long) : Parcelable {
    /**
     * Reads the long in the same position that writeToParcel wrote it, so any new field must be
     * written and read in matching order.
     */
    constructor(parcel: Parcel) : this(parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DateHeader> {
        override fun createFromParcel(parcel: Parcel): DateHeader {
            return DateHeader(parcel)
        }

        override fun newArray(size: Int): Array<DateHeader?> {
            return arrayOfNulls(size)
        }
    }

}
