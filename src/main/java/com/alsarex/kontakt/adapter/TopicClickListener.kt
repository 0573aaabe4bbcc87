/*
 * Forwards a row click, with the topic captured at bind time, to a listener held weakly. It does
 * nothing once the reference is null or cleared.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import com.alsarex.kontakt.model.Topic
import java.lang.ref.WeakReference

internal class TopicClickListener internal constructor(private val reference: WeakReference<TopicAdapter.OnTopicClickListener>?, private val topic: Topic) : View.OnClickListener {

    override fun onClick(view: View) {
        val listener: TopicAdapter.OnTopicClickListener? = reference?.get()
        listener?.onTopicClick(topic)
    }
}
