/*
 * Replaces an empty user list with a single placeholder row holding a button, and otherwise
 * behaves as CommonUserAdapter does. While the inherited isEmpty is true, the count is 1 and every
 * position reports view type 921, which onCreateViewHolder maps to the placeholder layout. The
 * placeholder's button forwards taps to a weakly held click listener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class WatchingEmptyAdapter(glide: RequestManager) : CommonUserAdapter(glide) {

    /**
     * Read at bind time, so a listener set after the placeholder was bound takes effect only on
     * its next bind. A collected referent makes the button do nothing.
     */
    private var emptyClickListener: WeakReference<View.OnClickListener>? = null

    fun setEmptyClickListener(listener: WeakReference<View.OnClickListener>?) {
        this.emptyClickListener = listener
    }

    override fun getItemCount(): Int {
        if (isEmpty)
            return 1
        return super.getItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        if (isEmpty)
            return 921
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            921 -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_watching_empty_item, parent, false)
                EmptyViewHolder(itemView)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Selection is by holder class, so an EmptyViewHolder is never passed to the superclass,
     * whatever the position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            when (holder) {
                is EmptyViewHolder -> holder.bind(emptyClickListener)
                else -> super.onBindViewHolder(holder, position)
            }

    class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val selectButton: Button = v.findViewById(R.id.select_button)

        private fun dispatchClick(
                listener: WeakReference<View.OnClickListener>?,
                v: View
        ) = listener?.get()?.onClick(v)

        /**
         * Replaces the button's listener on every bind, so a recycled placeholder always forwards
         * to the listener that was passed in most recently.
         */
        fun bind(listener: WeakReference<View.OnClickListener>?) {
            selectButton.setOnClickListener { v -> dispatchClick(listener, v) }
        }
    }
}
