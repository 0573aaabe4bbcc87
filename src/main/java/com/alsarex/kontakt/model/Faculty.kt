/*
 * Holds a faculty id and title and parcels them as an int followed by a string. A null id is
 * written as 0, so it comes back as 0 rather than null.
 */
package com.alsarex.kontakt.model

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

class Faculty(val facultyId: Int?, val title: String) : VKApiModel(), Identifiable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(facultyId ?: 0)
        dest.writeString(title)
    }

    companion object CREATOR : Parcelable.Creator<Faculty> {
        override fun createFromParcel(source: Parcel) = Faculty(source)

        override fun newArray(size: Int): Array<Faculty?> = arrayOfNulls(size)
    }

    /**
     * Reads in the order of writeToParcel: the int first, then the string. A null title comes back
     * as "".
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "")

    /**
     * Gives 0 when facultyId is null.
     */
    override fun getId() = facultyId ?: 0
}
