/*
 * Shows the text of a post or comment in an emoji-capable text view, cutting long text short and
 * turning mentions into tappable spans. setPost or setComment stores the model and calls
 * applyText, which decides between full and short text, sets link handling, padding and theme
 * colours, then asks buildText for the styled string. buildText takes the full or short mentions
 * map from the stored post, comment or message, adds the expand text for each mention without a
 * type and wraps every mention range in a MentionSpan. Depending on its type and the stored
 * source, a span tap goes to the weakly held listener or re-renders a post in full through
 * showFullText.
 */
package com.alsarex.kontakt.ui.view

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Mentions
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.vanniktech.emoji.EmojiTextView
import java.lang.ref.WeakReference
import app.res.MentionsParser
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.getTextSize
import app.kontakt.extensions.isColoredLinksEnabled

class ExpandableTextView @JvmOverloads constructor(context: Context) : EmojiTextView(context) {

    /**
     * Held weakly, so span taps meant for the listener do nothing once it is null or has been
     * collected.
     */
    var listener: WeakReference<ExpandableTextListener>? = null

    var expanded: Boolean = false
        // Reading the flag returns its current value.
        get() {
            return field
        }

    private var post: Post? = null
    private var comment: Comment? = null
    private var message: Message? = null

    init {
        val defStyleAttr = 0
        init(context, null, defStyleAttr)
    }

    fun setComment(comment: Comment, full: Boolean) {
        this.comment = comment
        applyText(comment.text, full)
    }

    fun setPost(post: Post, full: Boolean) {
        this.post = post
        applyText(post.text, full)
    }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * Enables CHANGING transitions on the parent, if it has a layout transition, so size changes
     * from expanding can animate.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? ViewGroup)?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
    }

    /**
     * A null text returns before anything is changed; otherwise the flag passed in is replaced by
     * the real choice. Example: 300 characters with full false stays short, 120 characters with
     * full false is shown in full, and an empty text hides the view.
     */
    private fun applyText(text: String?, full: Boolean) {
        var full = full
        if (text == null) {
            return
        }
        if (full || text.length <= 250) {
            if (text.isEmpty()) {
                visibility = View.GONE
                return
            }
            full = true
        } else {
            full = false
        }
        // A view hidden earlier for empty text is shown again here.
        visibility = View.VISIBLE
        highlightColor = Color.TRANSPARENT
        autoLinkMask = Linkify.WEB_URLS
        // Needed so that taps reach the ClickableSpans set by buildText.
        movementMethod = LinkMovementMethod.getInstance()
        val str = buildText(full)
        setText(str)

        setPadding(
                resources.getDimensionPixelSize(R.dimen.text_padding_left),
                0,
                resources.getDimensionPixelSize(R.dimen.text_padding_right),
                resources.getDimensionPixelSize(R.dimen.text_padding_bottom))

        // Indices 0 and 1 below follow the order of this array; the array is recycled only after
        // both colours are read.
        val attrs = context.theme.obtainStyledAttributes(
                intArrayOf(R.attr.mainTextColor, R.attr.highlightLinkColor)
        )
        val mainTextColor = attrs.getColor(0, ContextCompat.getColor(context, R.color.black))
        // When coloured links are on, the selected colour overrides the theme link colour.
        val highlightLinkColor =
                if (context.isColoredLinksEnabled()) {
                    context.getSelectedColor()
                } else {
                    attrs.getColor(1, ContextCompat.getColor(context, R.color.blue_500))
                }

        setTextColor(mainTextColor)
        setLinkTextColor(highlightLinkColor)
        attrs.recycle()
    }

    /**
     * Rebuilds from the full mentions map; the stored post or comment is unchanged, so a later
     * setPost or setComment decides the length again.
     */
    private fun showFullText() {
        expanded = true

        if (text == null) {
            return
        }

        setText(buildText(true))
    }

    private fun makeMentionSpan(id: Int, type: String?): ClickableSpan {
        return MentionSpan(type, this, id)
    }

    /**
     * The source is chosen in the order post, comment, message; a message has only one mentions
     * map, so full makes no difference for it. Without a map, the raw text of the chosen source is
     * used, or an empty string if none is stored.
     */
    private fun buildText(full: Boolean): SpannableString {
        var mentions: Mentions? = null
        val post = post
        val comment = comment
        val message = message
        if (post != null) {
            mentions = if (full) post.mentionsMap else post.shortMentionsMap
        } else {
            if (comment != null) {
                mentions = if (full) comment.mentionsMap else comment.shortMentionsMap
            } else {
                if (message != null) {
                    mentions = message.mentionsMap
                }
            }
        }
        if (mentions != null) {
            var text = mentions.text
            // A mention without a type marks the "expand" link.
            for (mention in mentions.mentions) {
                if (mention.type.isEmpty()) {
                    text = MentionsParser.applyExpandText(text, context)
                }
            }
            val string = SpannableString(text)
            for (mention in mentions.mentions) {
                // For the expand mention, the end is moved to start plus the length of the expand
                // string, when the text is longer than that string. Example: start 250 and an
                // expand string of 9 characters give a span from 250 to 259.
                var (first, second) = mention.range
                val span = makeMentionSpan(mention.id, type = mention.type)
                if (mention.type.isEmpty()) {
                    val expand = context.getString(R.string.expand_text)
                    if (text.length > expand.length) {
                        second = first + expand.length
                    }
                }
                string.setSpan(span, first, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return string
        }
        return SpannableString(
            when {
                post != null -> post.text
                comment != null -> comment.text
                message != null -> message.text
                else -> ""
            }
        )
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getTextSize().toFloat())
        autoLinkMask = Linkify.WEB_URLS

        (parent as? ViewGroup)?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
    }

    inner class MentionSpan(
        private val type: String?,
        private val view: ExpandableTextView,
        private val mentionId: Int
    ) : ClickableSpan() {

        /**
         * Type is checked first, so group and user mentions go to the listener; any other type,
         * including the empty expand one, expands a stored post or reports a stored comment, and
         * does nothing for a message.
         */
        override fun onClick(view: View) {
            when {
                type != null && type == "group" -> {
                    listener?.get()?.onGroupClick(this.view, mentionId)
                }
                type != null && type == "user" -> {
                    listener?.get()?.onUserClick(this.view, mentionId)
                }
                post != null -> {
                    showFullText()
                }
                comment != null -> {
                    listener?.get()?.onCommentClick(this.view, comment!!)
                }
            }
        }

        /**
         * Keeps the default link drawing but removes the underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    interface ExpandableTextListener {
        fun onGroupClick(view: View, id: Int)
        fun onPostClick(view: View, post: Post)
        fun onCommentClick(view: View, comment: Comment)
        fun onUserClick(view: View, id: Int)
        fun onPostAction(view: View, post: Post)
    }
}
