/*
 * Forwards a long press on a view to the message listener, passing the message captured at
 * construction.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import ui.callback.MessageListener as ConversationClickListener
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference

internal class MessageLongClickActionD(reference: WeakReference<ConversationClickListener>?, val message: Message) : View.OnLongClickListener {
    private val reference: WeakReference<ConversationClickListener>?

    init {
        this.reference = reference
    }

    /**
     * Returns true on every path, even when the reference is null or its listener was collected,
     * so Android treats the long press as handled.
     */
    override fun onLongClick(view: View): Boolean {
        reference?.get()?.onMessageLongClick(view, message)
        return true
    }
}
