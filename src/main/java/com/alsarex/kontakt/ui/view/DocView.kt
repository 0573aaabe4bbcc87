/*
 * A list row for a document that shows a thumbnail, a title and a type/size subtitle, and forwards
 * clicks. It inflates view_doc once and caches its four child views. bind is called again each
 * time the row is reused, so it resets every piece of per-item state. That state is the image or
 * tinted icon, the text, and both click listeners, which capture the current Doc. Clicks reach a
 * DocListAdapter.DocClickListener through a WeakReference, so the row does not keep the listener
 * alive.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import app.adapter.DocListAdapter
import app.kontakt.extensions.getFileIconRes
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference
import java.util.Locale

class DocView @JvmOverloads constructor(context: Context,
                                        attributeSet: AttributeSet? = null,
                                        defStyleAttr: Int = 0)
    : ConstraintLayout(context, attributeSet, defStyleAttr) {

    private val thumbnail: ImageView
    private val subtitle: TextView
    private val title: TextView
    private val moreButton: ImageView

    init {
        View.inflate(context, R.layout.view_doc, this)

        thumbnail = findViewById(R.id.imageView)
        subtitle = findViewById(R.id.subtitle)
        title = findViewById(R.id.title)
        moreButton = findViewById(R.id.more)
    }

    /**
     * The Glide RequestManager is passed in, so image loads follow the caller's lifecycle.
     */
    fun bind(document: Doc, listener: WeakReference<DocListAdapter.DocClickListener>?, glide: RequestManager) {
        val thumbURL = document.correctPhoto
        if (!thumbURL.isNullOrEmpty()) {
            // A reused row may still carry the icon tint from the else branch, so the filter is
            // cleared before a photo loads.
            thumbnail.clearColorFilter()
            val placeholder = AppCompatResources.getDrawable(context, R.drawable.icon_file_note)
            glide.load(thumbURL)
                    .placeholder(placeholder)
                    .circleCrop()
                    .into(thumbnail)
        } else {
            // Cancelling any pending load stops an earlier photo request from overwriting the icon
            // in a reused row.
            glide.clear(thumbnail)

            val color = context.getSelectedColor()

            // The icon comes from the file extension and is tinted with the selected color.
            val iconRes = document.ext.getFileIconRes()

            thumbnail.setImageResource(iconRes)
            thumbnail.setColorFilter(color)
        }

        title.text = document.title

        // file_description receives the extension and a size formatted for the current locale,
        // such as "pdf" and a string in kB or MB.
        val format = String.format(Locale.getDefault(), context.getString(R.string.file_description),
                document.ext, Formatter.formatFileSize(context, document.size))

        subtitle.text = format

        // Both listeners are set again on every bind, so a reused row always reports the Doc it
        // currently shows.
        moreButton.setOnClickListener { onMoreClick(listener, document, it) }

        setOnClickListener { onItemClick(listener, document, it) }
    }

    override fun hasOverlappingRendering(): Boolean = false

    /**
     * Nothing happens if no listener was supplied or if it has been garbage-collected.
     */
    private fun onItemClick(listener: WeakReference<DocListAdapter.DocClickListener>?, doc: Doc, view: View) {
        listener?.get()?.onDocClick(view, doc)
    }

    private fun onMoreClick(listener: WeakReference<DocListAdapter.DocClickListener>?, doc: Doc, view: View) {
        listener?.get()?.onDocClick(view, doc)
    }
}
