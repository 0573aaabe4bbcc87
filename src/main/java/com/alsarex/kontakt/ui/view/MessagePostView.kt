/*
 * Shows a post attached to a message as a tappable row. Construction inflates view_message_post,
 * binds the icon, title and subtitle, and pads the row vertically. bindPost colours the views by
 * direction and night mode, fills the subtitle from the post's preview text, and makes a tap open
 * PostActivity with the whole post. Each bindPost call replaces the previous listener.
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
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.utils.DateUtils

/**
 * Displays a post attachment inside a message.
 */
class MessagePostView(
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

    init {
        initView(context, null, 0)
    }

    /**
     * Init view.
     *
     * @param context      Context.
     * @param attrs        Attribute Set.
     * @param defStyleAttr Def style.
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        ViewGroup.inflate(context, R.layout.view_message_post, this)
        ButterKnife.bind(this)

        // getDimension gives float pixels and toInt drops the fraction.
        val padding = resources.getDimension(R.dimen.padding_small).toInt()
        setPadding(0, padding, 0, padding)
    }

    /**
     * Bind post.
     *
     * @param isOut         Is true if message is outgoing.
     * @param parentMessage Parent message.
     * @param post          Post.
     */
    fun bindPost(isOut: Boolean, parentMessage: Message, post: Post) {
        // An outgoing message gets black in night mode, otherwise the white colour resource. An
        // incoming message uses the theme text colour whatever the mode.
        val primaryColor = when {
            isOut && ThemeUtils.isNightMode(context) -> {
                Color.BLACK
            }

            isOut -> {
                ContextCompat.getColor(context, R.color.white)
            }

            else -> {
                ThemeUtils.getThemeTextColor(context)
            }
        }

        val secondaryColor = DateUtils.adjustAlpha(primaryColor, 0.5f)

        mIconView.setColorFilter(primaryColor)
        mTitle.setTextColor(primaryColor)
        mSubtitle.setTextColor(secondaryColor)

        // The preview text comes entirely from the post, so parentMessage does not affect what is
        // shown.
        mSubtitle.text = post.getPreviewText(context)

        // The listener captures this post instance. putExtra accepts it only as a Parcelable or
        // Serializable, and it is sent under the same key as MessageCommentView.
        setOnClickListener {
            val intent = Intent(context, PostActivity::class.java)
            intent.putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", post)
            context.startActivity(intent)
        }
    }
}
