/*
 * Forwards a long press to the listener's pending-message handler, passing the pending message
 * captured at construction.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import ui.callback.MessageListener as ConversationClickListener
import com.alsarex.kontakt.model.PendingMessage
import java.lang.ref.WeakReference

internal class PendingMessageLongClickAction(reference: WeakReference<ConversationClickListener>?, val message: PendingMessage) : View.OnLongClickListener {
    private val reference: WeakReference<ConversationClickListener>?

    init {
        this.reference = reference
    }

    /**
     * Returns true on every path, even when no listener is reachable, so the long press counts as
     * handled and is not passed on.
     */
    override fun onLongClick(view: View): Boolean {
        reference?.get()?.onPendingMessageLongClick(view, message)
        return true
    }
}
