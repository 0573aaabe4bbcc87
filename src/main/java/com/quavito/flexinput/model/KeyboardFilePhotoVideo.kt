/*
 * Holds a device photo or video as an attachment and shows its thumbnail in an ImageView.
 * setThumbnail picks its path by platform level. Below Android Q it looks up a stored mini
 * thumbnail row and loads it through Glide, or, when there is none, builds a thumbnail off the
 * main thread with generateThumbnail and posts it back. From Q on it asks the ContentResolver for
 * a 256 by 256 thumbnail of mediaUri. The lookups below Q use the attachment's own id as the media
 * id.
 */
package com.quavito.flexinput.model

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KeyboardFilePhotoVideo : Attachment<String> {

    /**
     * Media kind given by the caller; setThumbnail uses its own mediaType argument instead of
     * this. The parcel constructor does not set it and this class writes nothing extra, so an
     * instance rebuilt from a parcel has type 0.
     */
    var type: Int = 0
        private set

    constructor(parcelIn: Parcel) : super(parcelIn)

    constructor(
        type: Int,
        id: Long,
        uri: Uri,
        displayName: String,
        data: String?
    ) : super(id, uri, displayName, data) {
        this.type = type
    }

    /**
     * Runs on the IO dispatcher. Any mediaType other than MEDIA_TYPE_IMAGE takes the video branch.
     * Any exception is logged and gives null instead of propagating.
     */
    private suspend fun generateThumbnail(resolver: ContentResolver, mediaType: Int): Bitmap? =
        withContext(Dispatchers.IO) {
            try {
                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                } else {
                    MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                }
            } catch (e: Exception) {
                Log.v(KeyboardFilePhotoVideo::class.java.name, "Error generating thumbnail for $id.")
                null
            }
        }

    fun setThumbnail(
        glide: RequestManager,
        iv: ImageView,
        contentResolver: ContentResolver,
        mediaUri: Uri,
        mediaType: Int
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Look up a stored mini thumbnail for this media item
            val cur = if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                contentResolver.query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Thumbnails._ID),
                    "${MediaStore.Images.Thumbnails.IMAGE_ID} = ? AND KIND = ?",
                    arrayOf(id.toString(), MediaStore.Images.Thumbnails.MINI_KIND.toString()),
                    null
                )
            } else {
                contentResolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Thumbnails._ID),
                    "${MediaStore.Video.Thumbnails.VIDEO_ID} = ? AND KIND = ?",
                    arrayOf(id.toString(), MediaStore.Images.Thumbnails.MINI_KIND.toString()),
                    null
                )
            }

            // A null cursor and an empty cursor are handled alike. The coroutine runs in its own
            // scope, and its result is set on the view from the main thread; a null result is set
            // too.
            if (cur == null || !cur.moveToFirst()) {
                // No stored thumbnail: generate one in the background
                CoroutineScope(Dispatchers.IO).launch {
                    val bitmap = generateThumbnail(contentResolver, mediaType)
                    withContext(Dispatchers.Main) {
                        iv.setImageBitmap(bitmap)
                    }
                }
                cur?.close()
            } else {
                cur.use {
                    // This is the thumbnail row's _ID, which shadows the attachment id; only it
                    // goes into the thumbnail URI below.
                    val id = it.getLong(0)

                    val thumbUri = if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        ContentUris.withAppendedId(
                            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, id
                        )
                    } else {
                        ContentUris.withAppendedId(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, id
                        )
                    }
                    // Glide loads asynchronously, center-crops to the view and rounds the corners
                    // with a radius of 20 pixels.
                    glide.load(thumbUri).transform(CenterCrop(), RoundedCorners(20))
                        .into(iv)
                }
            }
        } else {
            // loadThumbnail runs on the calling thread, and its result is neither cropped nor
            // rounded, unlike the Glide path. On failure the error is logged and the view keeps
            // whatever it showed before.
            try {
                val bitmap = contentResolver.loadThumbnail(
                    mediaUri,
                    Size(256, 256),
                    null
                )
                iv.setImageBitmap(bitmap)
            } catch (e: Exception) {
                Log.e("KeyboardFilePhotoVideo", "setThumbnail error: $e")
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyboardFilePhotoVideo> =
            object : Parcelable.Creator<KeyboardFilePhotoVideo> {
                override fun createFromParcel(parcel: Parcel): KeyboardFilePhotoVideo {
                    return KeyboardFilePhotoVideo(parcel)
                }

                override fun newArray(size: Int): Array<KeyboardFilePhotoVideo?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
