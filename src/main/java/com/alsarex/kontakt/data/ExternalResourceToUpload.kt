/*
 * A resource given as a link string. It always reports that it needs upload and has an empty name.
 * The link is the only parcelled state: writeToParcel stores it, the CREATOR rebuilds the object
 * from it, and toUri parses it on each call.
 */
package com.alsarex.kontakt.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.core.data.ResourceToUpload

class ExternalResourceToUpload(private val link: String) : ResourceToUpload {

    override fun needsUpload(): Boolean = true

    override fun getName(): String = ""

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(link)
    }

    override fun toUri(): Uri = Uri.parse(link)

    class ExternalResourceCreator : Parcelable.Creator<ExternalResourceToUpload> {

        override fun newArray(size: Int): Array<ExternalResourceToUpload?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): ExternalResourceToUpload {
            // The !! throws if the parcel holds a null string; writeToParcel writes only the
            // non-null link.
            return ExternalResourceToUpload(parcel.readString()!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ExternalResourceCreator()
    }
}
