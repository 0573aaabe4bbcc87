/*
 * Shows topics as rows that each hold a TopicView, with taps passed to a TopicClickListener held
 * through a WeakReference. Positions inside items get type 705 and are inflated and bound here,
 * and all others go to CommonAdapter. The listener is handed to each holder at bind time, so a new
 * one reaches only rows bound after setClickListener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonAdapter
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.ui.view.TopicView
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class TopicAdapter(glide: RequestManager) : CommonAdapter<Topic>(glide) {
    private var topicClickListener: WeakReference<TopicClickListener>? = null

    fun setClickListener(clickListener: WeakReference<TopicClickListener>?) {
        this.topicClickListener = clickListener
    }

    override fun getItemViewType(position: Int): Int {
        // Positions past items are the base class's extra rows and keep its type.
        if (position >= items.size) {
            return super.getItemViewType(position)
        }

        // 705: topic row
        return 705
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TopicViewHolder -> holder.bind(items[position] as Topic, this.topicClickListener)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 705) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.topic_list_item, parent, false)
            TopicViewHolder(view, glide)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    interface TopicClickListener {
        fun onTopicClicked(topic: Topic)
    }

    class TopicViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val rootView: View = v
        private val topicView: TopicView = rootView.findViewById(R.id.topic)

        /**
         * Nothing happens if the listener has been collected.
         */
        private fun onItemClick(clickListener: WeakReference<TopicClickListener>?, topic: Topic, view: View) {
            clickListener?.get()?.onTopicClicked(topic)
        }

        fun bind(topic: Topic, clickListener: WeakReference<TopicClickListener>?) {
            // TopicView draws the topic itself with the adapter's Glide manager.
            topicView.bind(topic, glide)

            // The lambda captures this bind's topic, so a recycled row reports the topic it now
            // shows.
            rootView.setOnClickListener { view ->
                onItemClick(clickListener, topic, view)
            }
        }
    }
}
