/*
 * Shows a mixed list of section headers and documents on top of a feed adapter. getItemViewType
 * picks a view type from each item's class, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder dispatches on the holder's class. Positions past the item list, and any view
 * type not defined here, go to the base adapter. updateDoc and removeDoc find a document by its id
 * and notify only the row that changed.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.SectionItem
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.ui.view.DocView
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

open class DocListAdapter(glide: RequestManager) : FeedPostAdapter<Any>(glide) {

    companion object {
        const val VIEW_TYPE_DEFAULT = 405
        const val VIEW_TYPE_SECTION = 406
    }

    interface DocClickListener {
        fun onDocClick(view: View, doc: Doc)
    }

    var selectedPosition = 0

    /**
     * Held weakly, so the adapter does not keep the listener alive. It is read each time a row is
     * bound and handed to that row's DocView, so it should be set before rows are bound.
     */
    var clickListener: WeakReference<DocClickListener>? = null

    override fun getItemViewType(position: Int): Int {
        return if (position >= items.size) {
            super.getItemViewType(position)
        } else when (items[position]) {
            is SectionItem -> VIEW_TYPE_SECTION
            else -> VIEW_TYPE_DEFAULT
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SectionViewHolder -> holder.bind(items[position] as SectionItem)
            is DocViewHolder -> holder.bind(items[position] as Doc, clickListener)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_TYPE_SECTION -> SectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section_item, parent, false))
        VIEW_TYPE_DEFAULT -> DocViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.doc_list_item, parent, false), glide)
        else -> super.onCreateViewHolder(parent, viewType)
    }

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val title: TextView = itemView.findViewById(R.id.title)

        fun bind(section: SectionItem) {
            title.text = section.title
        }
    }

    class DocViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private val docView: DocView = itemView.findViewById(R.id.doc)

        fun bind(doc: Doc, clickListener: WeakReference<DocClickListener>?) {
            docView.bind(doc, clickListener, glide)
        }
    }

    fun updateDoc(doc: Doc) {
        // Matches by id rather than by instance, so a fresh copy of a document replaces the stale
        // one. Only the first match is changed, and an id that is not in the list does nothing;
        // removeDoc below follows the same rule.
        val position = items.indexOfFirst { it is Doc && it.id == doc.id }
        if (position >= 0) {
            items[position] = doc
            notifyItemChanged(position)
        }
    }

    fun removeDoc(doc: Doc) {
        val position = items.indexOfFirst { it is Doc && it.id == doc.id }
        if (position >= 0) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
