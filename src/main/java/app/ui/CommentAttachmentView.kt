/*
 * Shows a comment attachment as an icon, a title and the comment text, tinted to suit its
 * background, and opens the commented post when tapped. init only inflates the layout and sets
 * vertical padding. bind sets the colors, the text and the click action.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.kontakt.extensions.buildAttachmentText
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import app.util.AppUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.model.CommentAttachment
import com.alsarex.kontakt.model.Post

/**
 * Custom view to attach comment into the view
 *
 */
class CommentAttachmentView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    private val postIcon: ImageView
    private val titleView: TextView
    private val subtitleView: TextView

    var layoutWidth = 0
    var horizontalMargin = 0

    init {
        inflate(context, R.layout.view_message_comment, this)

        postIcon = findViewById(R.id.icon_post)
        titleView = findViewById(R.id.title)
        subtitleView = findViewById(R.id.subtitle)
        val padding = resources.getDimension(R.dimen.padding_small).toInt()
        setPadding(0, padding, 0, padding)
    }

    /**
     * Binds a comment attachment into the view
     *
     * @param invertedColors should be use other colors on text
     * @param commentAttachment comment attachment to show in view
     */
    fun bind(
        invertedColors: Boolean,
        commentAttachment: CommentAttachment,
    ) {
        // Inverted mode uses black or white depending on isDarkTextColor. Otherwise the app's
        // selected color tints both the icon and the title.
        val attachColor: Int =
            if (invertedColors) {
                if (isDarkTextColor(context)) Color.BLACK else Color.WHITE
            } else {
                context.getSelectedColor()
            }
        // The subtitle keeps the same color with its alpha scaled by 0.5, so it reads as secondary
        // text.
        val newSubtitleAlpha = AppUtils.scaleColorAlpha(attachColor, 0.5f)
        postIcon.setColorFilter(attachColor)
        titleView.setTextColor(attachColor)
        subtitleView.setTextColor(newSubtitleAlpha)
        val commentParsed = buildAttachmentText(commentAttachment.comment?.text, commentAttachment.comment, context)
        // When buildAttachmentText returns a result, its "text" entry is shown, and the subtitle
        // becomes null if that entry is absent or not a String. Only a null result falls back to
        // the raw comment text.
        if (commentParsed != null) {
            subtitleView.text = commentParsed["text"] as? String
        } else {
            subtitleView.text = commentAttachment.comment?.text
        }
        // Set again on each bind, replacing the earlier listener, so a tap always opens the post
        // of the last bound attachment.
        setOnClickListener { v: View ->
            val postIntent = Intent(context, PostActivity::class.java)
            // Only the owner and post ids are filled in. postId goes into both iid and post_id,
            // and the text is left empty.
            val post = Post()
            post.owner_id = commentAttachment.ownerId
            post.iid = commentAttachment.postId
            post.post_id = commentAttachment.postId
            post.text = ""
            postIntent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", post)
            context.startActivity(postIntent)
        }
    }
}
