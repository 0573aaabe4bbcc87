/*
 * Forwards a click on a view to the photo listener, naming the captured message and passing index
 * 0.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference

internal class PhotoGalleryClickActionJ(reference: WeakReference<PhotosAdapter.OnPhotoClickListener>?, val message: Message) :
    View.OnClickListener {
    private val reference: WeakReference<PhotosAdapter.OnPhotoClickListener>?

    init {
        this.reference = reference
    }

    /**
     * Nothing happens when the reference is null or its listener was collected, and the index
     * stays 0 whichever view was clicked.
     */
    override fun onClick(view: View) {
        // the remaining parameters keep their defaults
        reference?.get()?.onClick(view, message = message, index = 0, sourceId = message.photos.size)
    }
}
