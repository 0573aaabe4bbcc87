/*
 * A local java.io.File to upload. It always reports that it needs upload, takes its name from the
 * file, and gives a file-scheme Uri. The File is parcelled through Java serialization, so
 * writeToParcel and createFromParcel must keep using writeSerializable and readSerializable as a
 * pair.
 */
package com.alsarex.kontakt.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.alsarex.kontakt.core.data.ResourceToUpload
import java.io.File

class FileResourceToUpload(private val file: File) : ResourceToUpload {

    override fun needsUpload(): Boolean = true

    override fun getName(): String = file.name

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(file)
    }

    override fun toUri(): Uri = Uri.fromFile(file)

    class FileResourceCreator : Parcelable.Creator<FileResourceToUpload> {

        override fun newArray(size: Int): Array<FileResourceToUpload?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): FileResourceToUpload {
            // The cast throws if the serialized value read back is null or not a File.
            return FileResourceToUpload(parcel.readSerializable() as File)
        }
    }

    companion object {
        @JvmField
        val CREATOR = FileResourceCreator()
    }
}
