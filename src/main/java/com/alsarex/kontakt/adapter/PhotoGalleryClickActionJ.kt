package com.alsarex.kontakt.adapter

import android.view.View
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference

internal class PhotoGalleryClickActionJ(reference: WeakReference<PhotoAdapter.PostActionListener>?, val message: Message) :
    View.OnClickListener {
    private val reference: WeakReference<PhotoAdapter.PostActionListener>?

    init {
        this.reference = reference
    }

    /**
     * Always opens from the first photo; total is the message's photo count, so zero when it has
     * none.
     */
    override fun onClick(view: View) {
        // the remaining parameters keep their defaults
        reference?.get()?.openPhotos(view, message = message, position = 0, total = message.photos.size)
    }
}
