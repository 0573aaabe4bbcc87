package com.alsarex.kontakt.attachments

import com.quavito.flexinput.model.Attachment
import com.quavito.flexinput.utils.AttachmentCollection
import files.DraftProvider

/**
 * The input that takes attachments picked in its panel: the tray's collection, where the panel's
 * selection coordinators are bound, and the files of new captures.
 */
interface AttachmentReceiver {
    val draftProvider: DraftProvider?
    val collection: AttachmentCollection<Attachment<Any>>
    fun attach(item: Attachment<*>)
}
