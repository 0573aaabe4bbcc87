/*
 * Shows message, post or comment text with clickable mention spans. setMentionText decides
 * visibility and whether the full or shortened mention map is used. buildMentionText then takes
 * the Mentions from the first non-null of post, comment and message, inserts expand text for
 * empty-type entries, and attaches a MentionSpan to each entry. Span taps go through the weakly
 * held listener to group, user, post or comment callbacks. Both public entry points pass shortText
 * true, so they always use the full maps.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View

import app.kontakt.extensions.getTextSize
import app.res.MentionsParser
import app.ui.BubbleTextView
import app.util.ClickableLinkMovementMethod
import app.util.IntPair

import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Mentions
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.alsarex.kontakt.model.Post

import java.lang.ref.WeakReference

class MentionTextView : BubbleTextView {
    /**
     * Held weakly. Span taps do nothing once it is null or cleared.
     */
    var listener: WeakReference<ExpandableTextView.ExpandableTextListener>? = null

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Null text leaves the view untouched, including its old text and visibility.
     */
    private fun setMentionText(
        message: Message?,
        post: Post?,
        comment: Comment?,
        incomeText: String?,
        shortText: Boolean
    ) {
        incomeText?.let { text ->
            // long texts use the shortened mentions unless the flag is set
            val expanded: Boolean
            // The shortened map is used only when shortText is false and the text is over 250
            // characters. Example: 300 characters with shortText false takes the short map, but
            // with true takes the full one. Empty text always reaches the else branch and hides
            // the view.
            if (!shortText && text.length > 250) {
                expanded = false
            } else {
                if (text.isEmpty()) {
                    visibility = GONE
                    return
                }
                expanded = true
            }
            visibility = VISIBLE
            movementMethod = ClickableLinkMovementMethod.instance
            highlightColor = Color.TRANSPARENT
            setText(buildMentionText(message, post, comment, expanded))
            // Clickability is off from the constructor and turned on only once text with spans is
            // set.
            isClickable = true
            isFocusable = true
        }
    }

    /**
     * "group" and "user" types send the stored id. Any other type, including the empty-type expand
     * entries, opens the post if present, else the comment, else nothing.
     */
    inner class MentionSpan(
        private val type: String?,
        private val mentionTextView: MentionTextView,
        private val id: Int,
        private val post: Post?,
        private val comment: Comment?
    ) : ClickableSpan() {

        override fun onClick(textView: View) {
            when (type) {
                "group" -> mentionTextView.listener?.get()?.onGroupClick(mentionTextView, id)
                "user" -> mentionTextView.listener?.get()?.onUserClick(mentionTextView, id)
                else -> when {
                    post != null -> mentionTextView.listener?.get()?.onPostAction(mentionTextView, post)
                    comment != null -> mentionTextView.listener?.get()?.onCommentClick(
                        mentionTextView,
                        comment
                    )
                }
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Adds an underline on top of the default link drawing from super.
            ds.isUnderlineText = true
        }
    }

    constructor(context: Context) : this(
        context,
        null
    )

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        // The text size is taken from the context extension once, at construction.
        textSize = context.getTextSize().toFloat()

        isClickable = false
        isFocusable = false
    }

    private fun createMentionSpan(
        post: Post?,
        comment: Comment?,
        id: Int,
        type: String?
    ): MentionSpan {
        return MentionSpan(type, this, id, post, comment)
    }

    private fun buildMentionText(
        message: Message?,
        post: Post?,
        comment: Comment?,
        expanded: Boolean
    ): SpannableString {
        var mentions: Mentions? = null
        // Priority is post, then comment, then message. A message has only one map, so the
        // expanded flag does not affect it.
        when {
            post != null -> {
                mentions = if (expanded) {
                    post.mentionsMap
                } else {
                    post.shortMentionsMap
                }
            }
            comment != null -> {
                mentions = if (expanded) {
                    comment.mentionsMap
                } else {
                    comment.shortMentionsMap
                }
            }
            message != null -> mentions = message.mentionsMap
        }

        val spans = mentions?.mentions

        // With no mentions the plain text is shown, by the same priority, or an empty string if
        // all three are null.
        if (spans == null) {
            return SpannableString(
                post?.text ?: comment?.text ?: message?.text ?: ""
            )
        }

        // mentions is non-null here because spans was read from it.
        var parsingText: String? = mentions!!.text

        // applyExpandText runs once for each empty-type entry, each time on the result of the
        // previous pass.
        for (item in spans) {
            if (item.type.isEmpty()) {
                parsingText = MentionsParser.applyExpandText(parsingText!!, context)
            }
        }

        val completeText = SpannableString(parsingText)

        // Ranges are applied to the rewritten text. Any range past its end makes setSpan throw an
        // IndexOutOfBoundsException.
        for (item in spans) {
            var textRange = item.range
            val mentionSpan = createMentionSpan(post, comment, item.id, item.type)
            // An expand entry's range keeps its start but is resized to the expand_text string.
            // Example: start 120 with a 10-character string gives 120 to 130.
            if (item.type.isEmpty()) {
                val expandText = context.getString(R.string.expand_text)
                textRange = IntPair(textRange.first, textRange.first + expandText.length)
            }
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
            completeText.setSpan(
                mentionSpan,
                textRange.first,
                textRange.second,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return completeText
    }

    // Message
    fun bindPending(pendingMessage: PendingMessage) {
        // The pending message may be null. Its text is then null too, and setMentionText leaves
        // the view as it was.
        val message = pendingMessage.message
        setMentionText(message, null, null, message?.text, true)
    }

    fun bind(message: Message) {
        setMentionText(message, null, null, message.text, true)
    }
}
