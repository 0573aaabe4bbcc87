package com.alsarex.kontakt.adapter

import android.view.View
import ui.callback.MessageListener as ConversationClickListener
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference

/**
 * Forwards a click to the weakly held listener's onMessageClick with the stored message. Nothing
 * happens if the message or the reference is null, or if the listener has been collected.
 */
internal class MessageClickListener(private val listenerRef: WeakReference<ConversationClickListener>?, private val message: Message?) : View.OnClickListener {

    override fun onClick(view: View) {
        message?.let { listenerRef?.get()?.onMessageClick(view, it) }
    }
}
