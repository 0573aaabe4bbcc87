/*
 * Adapts a mixed list of section headers and Doc objects, held in the inherited items list, for a
 * RecyclerView. getItemViewType tags each row as a header or a document, and onCreateViewHolder
 * and onBindViewHolder use that tag to pick the layout and holder. Any other type or position goes
 * to the base adapter. removeDoc and updateDoc find a Doc by id and notify only that position. The
 * click listener is held weakly and handed to each DocView when it binds.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.ui.view.DocView
import app.util.SectionItem
import app.adapter.DocListAdapter
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

open class DocAdapter(glide: RequestManager) : CommonAdapter<Any>(glide) {

    /**
     * A weak reference lets the adapter avoid keeping the listener alive. If it is null, DocView
     * receives null.
     */
    private var listener: WeakReference<DocListAdapter.DocClickListener>? = null

    var selectedPosition = 0

    fun setListener(listener: WeakReference<DocListAdapter.DocClickListener>?) {
        this.listener = listener
    }

    /**
     * Scans for the first Doc with a matching id and skips non-Doc entries. For example, with
     * items [header, Doc id 1, Doc id 2], removing id 2 gives i = 2, removes that entry and calls
     * notifyItemRemoved(2). If nothing matches, the list and the view stay unchanged.
     */
    fun removeDoc(doc: Doc) {
        var i = -1
        for (j in 0 until items.size) {
            val `object` = items[j]
            if (`object` is Doc) {
                if (`object`.id == doc.id) {
                    i = j
                    break
                }
            }
        }

        if (i >= 0) {
            items.removeAt(i)
            notifyItemRemoved(i)
        }
    }

    /**
     * Stores the passed instance at the first matching index, so later binds use the new object.
     * If nothing matches, nothing happens.
     */
    fun updateDoc(doc: Doc) {
        var i = -1
        for (j in 0 until items.size) {
            val `object` = items[j]
            if (`object` is Doc) {
                if (`object`.id == doc.id) {
                    i = j
                    break
                }
            }
        }

        if (i >= 0) {
            items[i] = doc
            notifyItemChanged(i)
        }
    }

    // 405: document row, 406: section header
    override fun getItemViewType(position: Int): Int {
        // Positions at or past items.size belong to the base adapter, so their type comes from it.
        if (position >= items.size) {
            return super.getItemViewType(position)
        } else if (items[position] is SectionItem) {
            return 406
        }
        return 405
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            405 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.doc_list_item, parent, false)
                return DocViewHolder(v, glide)
            }
            406 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.section_item, parent, false)
                return SectionViewHolder(v)
            }
            else -> return super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionViewHolder) {
            holder.bind(items[position] as SectionItem)
        } else if (holder is DocViewHolder) {
            // Every non-SectionItem row below items.size gets type 405, so items there must be Doc
            // for this cast to hold.
            holder.bindDoc(items[position] as Doc, listener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    class DocViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {

        private val docView: DocView = v.findViewById(R.id.doc)

        /**
         * DocView does the actual binding, using the listener reference and the Glide request
         * manager.
         */
        fun bindDoc(doc: Doc, reference: WeakReference<DocListAdapter.DocClickListener>?) {
            docView.bind(doc, reference, glide)
        }
    }

    class SectionViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        @BindView(R.id.title)
        lateinit var mTitle: TextView

        init {
            // Fills mTitle from the inflated view before bind can run.
            ButterKnife.bind(this, v)
        }

        fun bind(item: SectionItem) {
            mTitle.text = item.title
        }
    }
}
