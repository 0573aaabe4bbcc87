/*
 * Shows a comment attached to a message as a tappable row. Construction inflates
 * view_message_comment, binds the icon, title and subtitle fields and adds small vertical padding.
 * bindComment then colours those views by message direction and night mode, fills the subtitle
 * from the comment, and sets a click listener that opens PostActivity. The bound fields are usable
 * only after the constructor has run, and each bindComment call replaces the previous listener.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.model.CommentAttachment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.DateUtils

/**
 * Displays a comment attachment inside a message.
 */
class MessageCommentView(
    context: Context
) : ConstraintLayout(context) {
    var horizontalMargin = 0
    var layoutWidth = 0

    @BindView
    lateinit var mIconView: ImageView

    @BindView
    lateinit var mSubtitle: TextView

    @BindView
    lateinit var mTitle: TextView

    /**
     * Only a Context constructor exists, so initView always receives null attributes and a zero
     * style.
     */
    init {
        initView(context, null, 0)
    }

    /**
     * Init view.
     *
     * @param context        Context.
     * @param attrs          AttributeSet.
     * @param defStyleAttr   Def style.
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        ViewGroup.inflate(context, R.layout.view_message_comment, this)
        // Binding must follow inflation, because the annotated fields are looked up among the
        // views that inflate has just added.
        ButterKnife.bind(this)

        // getDimension returns pixels as a float and toInt truncates, so 8.75 becomes 8.
        val padding = resources.getDimension(R.dimen.padding_small).toInt()
        setPadding(0, padding, 0, padding)
    }

    /**
     * Bind comment attachment.
     *
     * @param isOut                 Is true if message is sent by an account owner.
     * @param parentMessage         Parent message.
     * @param commentAttachment     Comment.
     */
    fun bindComment(isOut: Boolean, parentMessage: Message, commentAttachment: CommentAttachment) {

        // An outgoing message gets black in night mode and white otherwise. An incoming message
        // ignores night mode and uses the theme text colour.
        val primaryColor = when {
            isOut && ThemeUtils.isNightMode(context) ->
                Color.BLACK

            isOut ->
                Color.WHITE

            else ->
                ThemeUtils.getThemeTextColor(context)
        }

        val secondaryColor = DateUtils.adjustAlpha(primaryColor, 0.5f)

        mIconView.setColorFilter(primaryColor)
        mTitle.setTextColor(primaryColor)
        mSubtitle.setTextColor(secondaryColor)

        // When getCommentParts returns a map, its "text" entry is shown. The as? cast makes the
        // subtitle null if that entry is missing or not a String. Otherwise the raw comment text
        // is shown, which is null when the comment is null.
        val commentParts = ThemeUtils.getCommentParts(commentAttachment.comment?.text, commentAttachment.comment, context)

        if (commentParts != null) {
            mSubtitle.text = commentParts["text"] as? String
        } else {
            mSubtitle.text = commentAttachment.comment?.text
        }

        setOnClickListener {
            val intent = Intent(context, PostActivity::class.java)

            // The post carries only the owner and ids, with iid and post_id both set to postId and
            // empty text.
            val post = Post().apply {
                owner_id = commentAttachment.ownerId
                iid = commentAttachment.postId
                post_id = commentAttachment.postId
                text = ""
            }

            // MessagePostView uses the same extra key, so both views hand PostActivity a post in
            // the same way.
            intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", post)
            context.startActivity(intent)
        }
    }
}
