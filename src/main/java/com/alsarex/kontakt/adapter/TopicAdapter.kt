/*
 * Lists topics on top of CommonAdapter, which owns the items and handles any rows this class does
 * not. Positions inside the items list get VIEW_TYPE_ITEM and a TopicViewHolder, and all other
 * positions and types are passed to the superclass. Clicks reach the listener through a weak
 * reference, so rows do not keep the listener's owner alive.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.ui.view.TopicView
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class TopicAdapter(glide: RequestManager) : CommonAdapter<Topic>(glide) {

    /**
     * Read on each bind, so a listener set later only reaches rows bound after that.
     */
    internal var clickListener: WeakReference<OnTopicClickListener>? = null

    interface OnTopicClickListener {
        fun onTopicClick(topic: Topic)
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with 3 topics, positions 0 to 2 are topic rows and position 3 takes the
        // superclass's type. With no topics, every position goes to the superclass.
        return if (!items.isEmpty() && position < items.size) VIEW_TYPE_ITEM else super.getItemViewType(position)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TopicViewHolder) {
            holder.bindTopic(items[position], clickListener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_ITEM) {
            val v: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.topic_list_item, parent, false)

            return TopicViewHolder(v, glide)
        } else {
            return super.onCreateViewHolder(parent, viewType)
        }
    }

    class TopicViewHolder(v: View, private val glide: RequestManager) : RecyclerView.ViewHolder(v) {
        private val rootView: View

        @BindView(R.id.topic)
        lateinit var mTopicView: TopicView

        init {
            rootView = v
            ButterKnife.bind(this, v)
        }

        fun bindTopic(topic: Topic, listenerReference: WeakReference<OnTopicClickListener>?) {
            mTopicView.bind(topic, glide)

            // A new listener is set on every bind and replaces the one for the row's earlier
            // topic, so a recycled row reports the topic it now shows.
            rootView.setOnClickListener(TopicClickListener(listenerReference, topic))
        }
    }

    companion object {
        const val VIEW_TYPE_ITEM = 705
    }
}
