/*
 * Reports, during scrolling of a chat list, the newest incoming message that comes into view. The
 * scroll listener added in init walks the visible adapter positions in order. It stores the
 * reported message id in the adapter's avatarSize field and reports only ids above it, so the ids
 * passed to messageReadListener strictly increase.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.holder.MessageAdapter
import base.BaseMessageHolder

class ChatRecyclerView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0)
    : ExoPlayerRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Gets each newly seen incoming message id; when it is null the adapter value still advances,
     * so those ids are never reported later.
     */
    var messageReadListener: MessageReadListener? = null

    interface MessageReadListener {
        fun onMessageRead(messageId: Int)
    }

    init {
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val adapter = adapter as? MessageAdapter ?: return

                // A zero value stops all reporting, so the adapter must hold a non-zero value
                // before any message is passed on.
                if (adapter.avatarSize == 0) {
                    return
                }

                val layoutManager = getLayoutManager() as? LinearLayoutManager ?: return

                val first = layoutManager.findFirstVisibleItemPosition()
                val last = layoutManager.findLastVisibleItemPosition()

                var position = first
                while (position <= last) {
                    val viewHolder = findViewHolderForAdapterPosition(position)

                    if (viewHolder is BaseMessageHolder) {
                        val holder = viewHolder
                        val message = holder.message
                        if (message != null && !message.isOut) {
                            val messageId = if (holder.message != null) holder.message!!.messageId else 0
                            // Example: with avatarSize 40 and visible incoming ids 38, 41 and 45
                            // in that order, only 41 is stored and reported, and 45 waits for a
                            // later scroll event.
                            if (messageId != 0 && messageId > adapter.avatarSize) {
                                // Remember the newest incoming message seen and report it once
                                adapter.avatarSize = messageId
                                messageReadListener?.onMessageRead(messageId)
                                break
                            }
                        }
                    }
                    position++
                }
            }
        })
    }
}
