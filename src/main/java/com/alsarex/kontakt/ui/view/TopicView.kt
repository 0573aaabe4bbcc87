/*
 * A vertical list item for a board topic: title, comment count with pinned or closed state, time
 * since the last update, and the last commenter's name and avatar. The last comment is shown with
 * its mentions colored in the theme's link color. Mentions come from the topic's own map when it
 * has one, or else from parsing the comment text.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import app.kontakt.extensions.pluralize
import app.res.MentionsParser
import app.util.AppUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Topic
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager

class TopicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayoutCompat(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val subtitleView: TextView
    private val photoView: ImageView
    private val dateView: TextView
    private val commentView: TextView
    private val nameView: TextView

    init {
        val inflate = View.inflate(context, R.layout.view_topic, this)
        photoView = inflate.findViewById(R.id.photoView)
        subtitleView = inflate.findViewById(R.id.subtitle)
        titleView = inflate.findViewById(R.id.title)
        nameView = inflate.findViewById(R.id.name)
        dateView = inflate.findViewById(R.id.date)
        commentView = inflate.findViewById(R.id.comment)

        // Set after inflation; the inflated children are laid out top to bottom.
        orientation = VERTICAL
    }

    /**
     * The mentions map on the topic comes first, and the parser runs only when that map is null.
     * If both are null, the raw comment is returned without spans. Otherwise the text is
     * mentions.text, which can differ from comment, and each range's first and second are used as
     * the span's start and end.
     */
    private fun buildComment(topic: Topic, comment: String): SpannableString {
        var mentions = topic.mentionsMap

        if (mentions == null) {
            mentions = MentionsParser.parse(comment)
        }

        val spannable: SpannableString
        if (mentions != null) {
            spannable = SpannableString(mentions.text)
            for (mention in mentions.mentions) {
                val range = mention.range
                val attrs = intArrayOf(R.attr.highlightLinkColor)
                // The theme attribute is read again for each mention, and blue_500 is used when
                // the theme does not define highlightLinkColor. Recycling the array after each
                // read returns it to the theme.
                val typedArray = context.theme.obtainStyledAttributes(attrs)
                val primaryColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.blue_500))
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a mention from taking
                // its color.
                spannable.setSpan(ForegroundColorSpan(primaryColor),
                    range.first, range.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                typedArray.recycle()
            }
        } else {
            spannable = SpannableString(comment)
        }

        return spannable
    }

    fun bind(topic: Topic, glide: RequestManager) {
        titleView.text = topic.title
        // The count and its plural word from number_comments, e.g. 5 comments gives "5 " followed
        // by the form pluralize picks for 5.
        var subtitle = "" + topic.comments + " " +
                topic.comments.pluralize(
                    context.resources.getStringArray(R.array.number_comments))
        // Closed and pinned together is checked first; otherwise the single closed or pinned
        // checks below would match and the combined string would never be shown.
        if (topic.isClosed && topic.isFixed) {
            subtitle += ", " + context.getString(R.string.board_pinned_closed)
        } else if (topic.isClosed) {
            subtitle += ", " + context.getString(R.string.board_closed)
        } else if (topic.isFixed) {
            subtitle += ", " + context.getString(R.string.board_pinned)
        }
        subtitleView.text = subtitle
        dateView.text = AppUtils.formatElapsed(topic.updated)

        // If the owner is neither a User nor a Group, nameView keeps its earlier text.
        var photoUrl: String? = null
        val topicOwner = topic.lastCommentOwner
        if (topicOwner is User) {
            nameView.text = topicOwner.fullName()
            photoUrl = topicOwner.smallPhoto
        } else if (topicOwner is Group) {
            nameView.text = topicOwner.name
            photoUrl = topicOwner.smallPhoto
        }
        // With no URL, photoView is left alone and keeps whatever image it already had.
        if (photoUrl != null) {
            GlideHelper.loadAvatar(context, glide, photoUrl, photoView)
        }
        commentView.text = buildComment(topic, topic.lastComment)
    }
}
