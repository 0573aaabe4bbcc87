package com.quavito.flexinput.model

import android.content.ContentResolver
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.core.view.inputmethod.InputContentInfoCompat
import java.io.File

/**
 * A user generated input to the chat.
 */
open class Attachment<T> : Parcelable {

    private val attachmentId: Long
    val uri: Uri
    val displayName: String
    val data: T?

    val id: Long
        get() = this.attachmentId

    override fun describeContents(): Int {
        return 0
    }

    /**
     * @param id an unique identifier for this content
     * @param uri the content to attach to the chat
     * @param disName a readable name that simply describes the content
     */
    constructor(id: Long, uri: Uri, disName: String, data: T?) : super() {
        this.attachmentId = id
        this.uri = uri
        this.displayName = disName
        this.data = data
    }

    /**
     * Equality uses only id and uri, matching hashCode; name and data are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other != null
                && other is Attachment<*>
                && this.attachmentId == other.attachmentId
                && this.uri == other.uri
    }

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + this.attachmentId.hashCode()
        result = 31 * result + this.uri.hashCode()
        return result
    }

    /**
     * data is never written, so an unparceled attachment has null data. The write order must match
     * the Parcel constructor: long, uri, string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.attachmentId)
        dest.writeParcelable(this.uri, flags)
        dest.writeString(this.displayName)
    }

    constructor(parcelIn: Parcel) {
        this.attachmentId = parcelIn.readLong()
        // A missing uri becomes Uri.EMPTY and a missing name becomes "".
        this.uri = parcelIn.readParcelable(
                Uri::class.java.classLoader
        ) ?: Uri.EMPTY
        this.displayName = parcelIn.readString() ?: ""
        this.data = null
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Attachment<*>> = object : Parcelable.Creator<Attachment<*>> {
            override fun createFromParcel(source: Parcel): Attachment<*> {
                // This always builds a plain Attachment, so subclasses need their own CREATOR to
                // keep their type.
                return Attachment<Any>(source)
            }

            override fun newArray(size: Int): Array<Attachment<*>?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Helper method that builds an [Attachment] from a [InputContentInfoCompat].
         *
         * @param contentDescriptor the raw content descriptor to an uri with content
         * @param resolver used to query meta-data for the descriptor
         * @param appendExtension true to append the extension based on the content's mime type to the the
         * display name
         * @param defaultName the default name to use if none was found from the content descriptor
         * @return the construct [Attachment]
         */
        @JvmStatic
        fun createFromContentUri(contentDescriptor: InputContentInfoCompat,
                                 resolver: ContentResolver,
                                 appendExtension: Boolean,
                                 defaultName: String): Attachment<InputContentInfoCompat> {
            // Keep only the part after the last path separator
            var name = (contentDescriptor.contentUri.getQueryParameter("fileName") ?: defaultName).substringAfterLast(
                    File.separatorChar)
            // Mime type comes from the descriptor's first type, then the mimeType query parameter,
            // then the resolver. If none is found, the name is unchanged.
            if (appendExtension) {
                val mimeType =
                        contentDescriptor.description.getMimeType(0) ?: contentDescriptor.contentUri.getQueryParameter(
                                "mimeType")
                ?: resolver.getType(contentDescriptor.contentUri)
                // The subtype becomes the extension: "image/png" turns "photo" into "photo.png".
                mimeType?.let { name += ".${it.substringAfterLast('/')}" }
            }
            // The id is the uri hash widened to Long, so attachments from the same uri compare
            // equal.
            return Attachment(
                    contentDescriptor.contentUri.hashCode().toLong(),
                    contentDescriptor.contentUri,
                    name,
                    contentDescriptor
            )
        }
    }

}
