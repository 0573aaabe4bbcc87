/*
 * Forwards a click on an audio message's control to the attachment listener, with the message and
 * its audio.
 */
package com.alsarex.kontakt.ui.view

import android.view.View
import ui.callback.AttachmentListener as AttachmentClickListener
import com.alsarex.kontakt.model.AudioMessage
import com.alsarex.kontakt.model.Message
import java.lang.ref.WeakReference

internal class AudioMessageClickListener internal constructor(
    private val reference: WeakReference<AttachmentClickListener>?,
    private val message: Message,
    private val audioMessage: AudioMessage
) : View.OnClickListener {

    override fun onClick(v: View) {
        // If the reference is null or its listener has been collected, the click does nothing.
        reference?.get()?.onAudioMessageClick(v, message, audioMessage)
    }
}
