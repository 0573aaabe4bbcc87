/*
 * Forwards a reply click to the listener's onReplyClick, together with the stored comment,
 * position and extra. A null or cleared weak reference makes the click do nothing.
 */
package com.alsarex.kontakt.ui.view

import android.view.View
import com.alsarex.kontakt.model.Comment
import java.lang.ref.WeakReference

internal class ReplyClickListener(
    private val reference: WeakReference<CommentView.CommentActionListener>?,
    private val comment: Comment,
    private val position: Int,
    private val extra: String?
) :
    View.OnClickListener {

    override fun onClick(v: View) {
        reference?.get()?.onReplyClick(v, comment, position,
            extra
        )
    }

}
