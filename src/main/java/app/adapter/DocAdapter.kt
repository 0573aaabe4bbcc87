/*
 * Lists documents and, while selection mode is on, shows each Doc as a checkbox row whose tap
 * toggles it in a SelectionCoordinator. Type 608 is given only to Doc items while selectionMode is
 * true, and every other position or item uses DocListAdapter's types and binding. Each bind builds
 * a KeyboardVKDoc from the Doc, and the coordinator is asked by that object and the adapter
 * position whether the row is checked. setSelectionMode only changes the flag, so rows already
 * shown keep their type until the adapter rebinds them.
 */
package app.adapter

import android.text.TextUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getFileIconRes
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.bumptech.glide.RequestManager
import com.quavito.flexinput.model.KeyboardVKDoc
import com.quavito.flexinput.utils.SelectionCoordinator
import java.util.Locale

class DocAdapter : DocListAdapter {
    private var selectionMode: Boolean = false
    /**
     * Null when the glide-only constructor is used; rows then show unchecked and taps change
     * nothing.
     */
    private var selectionCoordinator: SelectionCoordinator<*, KeyboardVKDoc>? = null

    constructor(glide: RequestManager) : super(glide)

    constructor(selectionCoordinator: SelectionCoordinator<*, KeyboardVKDoc>, glide: RequestManager) : this(glide) {
        // Keeps the value returned by bind(this), not the argument itself.
        this.selectionCoordinator = selectionCoordinator.bind(this)
    }

    /**
     * Positions past items belong to the base class and must not be indexed into items.
     */
    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) {
            return super.getItemViewType(position)
        }
        // 608: selectable document row
        return if (selectionMode && items[position] is Doc) 608 else super.getItemViewType(position)
    }

    fun setSelectionMode(mode: Boolean) {
        this.selectionMode = mode
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DocViewHolder -> holder.bind(items[position] as Doc, selectionCoordinator)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 608) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.doc_selection_item, parent, false)
            DocViewHolder(view, glide)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    class DocViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val rootView = v
        private val iconView: ImageView = rootView.findViewById(R.id.imageView)
        private val photoView: ImageView = rootView.findViewById(R.id.imageViewPhoto)
        private val subtitleView: TextView = rootView.findViewById(R.id.subtitle)
        private val titleView: TextView = rootView.findViewById(R.id.title)
        private val checkBox: CheckBox = rootView.findViewById(R.id.checkbox)

        private fun onItemClick(selectionCoordinator: SelectionCoordinator<*, KeyboardVKDoc>?, doc: KeyboardVKDoc, holder: DocViewHolder, view: View) {
            // adapterPosition is read at tap time, so it gives the row's current place rather than
            // the place it had at bind.
            selectionCoordinator?.toggle(doc, holder.adapterPosition)
        }

        /**
         * Picks the first non-empty URL in this order: photo_100, then photo_130, then the first
         * entry of doc.photo with a non-empty src; null when none has one.
         */
        private fun getPhotoUrl(doc: Doc): String? {
            if (!TextUtils.isEmpty(doc.photo_100)) {
                return doc.photo_100
            }

            if (!TextUtils.isEmpty(doc.photo_130)) {
                return doc.photo_130
            }

            for (size in doc.photo) {
                if (!TextUtils.isEmpty(size.src)) {
                    return size.src
                }
            }

            return null
        }

        fun bind(document: Doc, selectionCoordinator: SelectionCoordinator<*, KeyboardVKDoc>?) {
            val context = iconView.context
            val iconRes = document.ext.getFileIconRes()
            // Both theme colours fall back to grey_700 when the attribute is unset, and the
            // TypedArray is recycled once both are read.
            val typedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.mainTextColor, R.attr.descriptionColor))
            val mainTextColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.grey_700))
            val descriptionColor = typedArray.getColor(1, ContextCompat.getColor(context, R.color.grey_700))
            typedArray.recycle()
            val selectedColor = context.getSelectedColor()

            val photo = getPhotoUrl(document)

            // With a photo, the circle-cropped image shows and the file icon is hidden; otherwise
            // the icon for the extension is tinted with the selected colour. INVISIBLE keeps the
            // hidden view's space.
            if (!photo.isNullOrEmpty()) {
                photoView.visibility = View.VISIBLE
                iconView.visibility = View.INVISIBLE
                glide.load(photo).circleCrop().into(this.photoView)
            } else {
                photoView.visibility = View.INVISIBLE
                iconView.visibility = View.VISIBLE
                iconView.setImageResource(iconRes)
                iconView.setColorFilter(selectedColor)
            }

            titleView.setTextColor(mainTextColor)
            subtitleView.setTextColor(descriptionColor)

            titleView.text = document.title
            // The non-breaking space keeps the dash and the size together, e.g. ext "pdf" and a
            // size near 1.2 MB give the file_text string followed by " pdf – 1.2 MB".
            subtitleView.text = String.format(Locale.getDefault(), context.getString(R.string.file_text) + " %s –\u00A0%s", document.ext, Formatter.formatFileSize(titleView.context, document.size))

            // With no photo, the URI is built from an empty string.
            val keyboardVKDoc = KeyboardVKDoc(document.id.toLong(), (photo ?: "").toUri(), document.title, document)
            keyboardVKDoc.docId = document.size

            // Without a coordinator the box is always cleared, so a recycled row never shows a
            // stale check.
            checkBox.isChecked = selectionCoordinator?.isSelected(keyboardVKDoc, this.adapterPosition) ?: false

            // The lambda captures this bind's KeyboardVKDoc, so a tap toggles the document now
            // shown.
            rootView.setOnClickListener { view -> this.onItemClick(selectionCoordinator, keyboardVKDoc, this, view) }
        }
    }
}
