/*
 * The constructor builds one inner row, hides its checkbox and adds it as the only child, filling
 * the width. Each bind method forwards straight to that row.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.alsarex.kontakt.model.ConversationWithLastMessage
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager

/**
 * The conversation row of the dialogs list: the checkbox row with its checkbox hidden. Clicks go
 * to this view, not to the inner row.
 */
class DialogView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val row = DialogViewWithCheckbox(context)

    init {
        row.setCheckboxVisibility(false)
        // Match-parent width with wrap-content height lets the inner row's own content set the row
        // height.
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun bindConversation(conversation: ConversationWithLastMessage, user: User?, glide: RequestManager) {
        row.bind(conversation, user, glide)
    }

    @Suppress("UNCHECKED_CAST")
    fun bindConversationUnread(conversation: ConversationWithLastMessage, user: User?, typingTexts: HashMap<Long, String>, drafts: HashMap<Long, String>, glide: RequestManager) {
        // The casts only widen the value type to nullable. Because generics are erased, the very
        // same map objects reach the row.
        row.bindWithTyping(conversation, user, typingTexts as HashMap<Long, String?>, drafts as HashMap<Long, String?>, glide)
    }

    fun bindMessage(message: Message, glide: RequestManager) {
        // A message is bound with no user, so the row gets null where the conversation binds pass
        // one.
        row.bindMessage(message, null, glide)
    }
}
