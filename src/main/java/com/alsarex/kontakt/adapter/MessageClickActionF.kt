/*
 * Forwards a click on a view to the message listener, passing the message captured at
 * construction.
 */
package com.alsarex.kontakt.adapter

import android.view.View
import ui.callback.MessageListener as ConversationClickListener
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference

internal class MessageClickActionF(reference: WeakReference<ConversationClickListener>?, val message: Message) :
    View.OnClickListener {
    private val reference: WeakReference<ConversationClickListener>?

    init {
        this.reference = reference
    }

    /**
     * The click does nothing when no reference was given or its listener has already been
     * garbage-collected.
     */
    override fun onClick(view: View) {
        reference?.get()?.onMessageClick(view, message)
    }
}
