/*
 * Forwards a click to the listener's pending-message handler, passing the pending message captured
 * at construction.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import ui.callback.MessageListener as ConversationClickListener
import com.alsarex.kontakt.model.PendingMessage
import java.lang.ref.WeakReference

internal class PendingMessageClickAction(reference: WeakReference<ConversationClickListener>?, val message: PendingMessage) :
    View.OnClickListener {
    private val reference: WeakReference<ConversationClickListener>?

    init {
        this.reference = reference
    }

    /**
     * A null reference, or a listener that has already been garbage-collected, makes the click a
     * no-op.
     */
    override fun onClick(view: View) {
        reference?.get()?.onPendingMessageClick(view, message)
    }
}
