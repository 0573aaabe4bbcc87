package com.alsarex.kontakt.adapter

import android.view.View
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.navigation.ThemeUtils
import ui.callback.MessageClickListener

/**
 * Opens the clicked message by passing the view's context and the message to
 * ThemeUtils.openMessage.
 */
internal class MessageForwarder : MessageClickListener {

    override fun onMessageClick(view: View, fwdMessage: Message) {
        ThemeUtils.openMessage(view.context, fwdMessage)
    }
}
