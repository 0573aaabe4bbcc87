/*
 * Writes its size and then each element through writeParcelable, and reads them back in the same
 * order using KList's class loader. An element that reads back as null is skipped, so a restored
 * list can be shorter than the count that was written.
 */
package com.alsarex.kontakt.utils

import android.os.Parcel
import android.os.Parcelable

/**
 * An ArrayList that can itself be written to a Parcel, so lists of lists travel whole.
 */
class KList<T : Parcelable>() : ArrayList<T>(), Parcelable {

    constructor(items: Collection<T>) : this() {
        addAll(items)
    }

    constructor(parcel: Parcel) : this() {
        // The count must be the first int, matching what writeToParcel puts first.
        val count = parcel.readInt()
        for (i in 0 until count) {
            @Suppress("UNCHECKED_CAST")
            (parcel.readParcelable<Parcelable>(KList::class.java.classLoader) as T?)?.let { add(it) }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(size)
        for (item in this) {
            dest.writeParcelable(item, flags)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * CREATOR produces lists of plain Parcelable. The element type is restored only through the
     * unchecked cast in the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<KList<Parcelable>> {
        override fun createFromParcel(parcel: Parcel): KList<Parcelable> = KList(parcel)

        override fun newArray(size: Int): Array<KList<Parcelable>?> = arrayOfNulls(size)
    }
}
