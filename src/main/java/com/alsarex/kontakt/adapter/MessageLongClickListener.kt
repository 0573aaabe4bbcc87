package com.alsarex.kontakt.adapter

import android.view.View
import ui.callback.MessageListener as ConversationClickListener
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference

/**
 * Forwards a long click to the weakly held listener's onMessageLongClick with the stored message.
 * The call is skipped when the message, the reference or the listener is absent, and the method
 * always returns true, marking the event consumed.
 */
internal class MessageLongClickListener(private val listenerRef: WeakReference<ConversationClickListener>?, private val message: Message?) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        message?.let { listenerRef?.get()?.onMessageLongClick(view, it) }
        return true
    }
}
