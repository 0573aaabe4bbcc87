/*
 * Shows a list of login sessions, each as an entrance or exit entry with an icon and a formatted
 * timestamp. items holds arbitrary objects. Session entries get view type 1501 and a
 * SessionViewHolder. Any other object falls back to the default view type and an empty placeholder
 * holder that is never bound.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Session
import app.kontakt.extensions.getSelectedColor
import app.util.AppUtils

class SessionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Public and mutable; callers fill it directly and must notify the adapter after changing it.
     */
    val items = arrayListOf<Any>()

    override fun getItemCount(): Int { return items.size }

    override fun getItemViewType(position: Int): Int {
        // A non-Session item takes RecyclerView's default type, which the when in
        // onCreateViewHolder treats as the empty placeholder.
        return when (items[position]) {
            is Session -> 1501
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1501 -> SessionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false))
            else -> FeedPostAdapter.EmptyHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is SessionViewHolder ->
                if (item is Session) holder.bind(item)
            else -> {}
        }
    }

    class SessionViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val root: View = v
        private var photo: AppCompatImageView? = v.findViewById(R.id.photo)
        private var name: AppCompatTextView? = v.findViewById(R.id.name)
        private var badgeBackground: FrameLayout? = v.findViewById(R.id.badgeBackground)
        private var closeButton: AppCompatImageView? = v.findViewById(R.id.close)

        fun bind(item: Session) {
            // A nonzero entranceTime wins even if exitTime is also set. When both are 0, neither
            // the icon nor the text is set here.
            when {
                item.entranceTime != 0L -> photo?.setImageResource(R.drawable.entrance)
                item.exitTime != 0L -> photo?.setImageResource(R.drawable.outline_keyboard_backspace_24)
            }
            photo?.setColorFilter(itemView.context.getSelectedColor())
            when {
                item.entranceTime != 0L -> name?.text = itemView.context.getString(R.string.entrance) + ": " + AppUtils.formatTimestamp(itemView.context, item.entranceTime)
                item.exitTime != 0L -> name?.text = itemView.context.getString(R.string.exit) + ": " + AppUtils.formatTimestamp(itemView.context, item.exitTime)
            }
            // The badge and close button are hidden on every bind, so recycled rows never show
            // them.
            badgeBackground?.visibility = View.GONE
            root.setOnClickListener { onItemClick(it) }
            closeButton?.visibility = View.GONE
            closeButton?.setOnClickListener { onCloseClick(it) }
        }

        private fun onItemClick(view: View) {

        }
        private fun onCloseClick(view: View) {

        }
    }
}
