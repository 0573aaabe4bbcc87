/*
 * Wraps an existing Uri with a caller-supplied name and reports that no upload is needed. Both
 * values are parcelled, the Uri first and the name second, and createFromParcel reads them back in
 * that same order.
 */
package com.alsarex.kontakt.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.core.data.ResourceToUpload

class UriFileResourceToUpload(private val uri: Uri, private val name: String) : ResourceToUpload {

    override fun needsUpload(): Boolean = false

    override fun getName(): String = name

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(uri, flags)
        out.writeString(name)
    }

    override fun toUri(): Uri = uri

    class UriFileResourceCreator : Parcelable.Creator<UriFileResourceToUpload> {

        override fun newArray(size: Int): Array<UriFileResourceToUpload?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): UriFileResourceToUpload {
            // The class loader lets readParcelable find the Uri's creator. Each !! throws if its
            // value comes back null, which a parcel written from this class's non-null fields does
            // not produce.
            return UriFileResourceToUpload(parcel.readParcelable(UriFileResourceToUpload::class.java.classLoader)!!, parcel.readString()!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR = UriFileResourceCreator()
    }

}
