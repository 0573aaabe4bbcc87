/*
 * Shows a compact reference to a post inside a message, with an icon, a title and a preview
 * subtitle, and opens the post in PostActivity when tapped. bind picks one color for the context
 * and applies it to all three children.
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
import androidx.core.content.ContextCompat
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isDarkTextColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PostActivity
import com.alsarex.kontakt.model.Post

class MessagePostView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ConstraintLayout(context, attrs, defStyle) {

    private val iconView: ImageView
    private val titleView: TextView
    private val subtitleView: TextView
    var horizontalMargin = 0
    var layoutWidth = 0

    init {
        inflate(context, R.layout.view_message_post, this)

        iconView = findViewById(R.id.icon_post)
        titleView = findViewById(R.id.title)
        subtitleView = findViewById(R.id.subtitle)

        val padding = resources.getDimension(R.dimen.padding_small).toInt()
        setPadding(0, padding, 0, padding)
    }

    fun bind(onPhoto: Boolean, post: Post) {
        val context = context
        // On a photo the color is black or white by isDarkTextColor, otherwise the selected color;
        // the subtitle uses it with alpha scaled by 0.5.
        val color = when {
            onPhoto && isDarkTextColor(context) -> Color.BLACK
            onPhoto -> ContextCompat.getColor(context, R.color.white)
            else -> context.getSelectedColor()
        }
        val colorSecond = app.util.AppUtils.scaleColorAlpha(color, 0.5f)

        iconView.setColorFilter(color)
        titleView.setTextColor(color)
        subtitleView.setTextColor(colorSecond)

        subtitleView.text = post.getPreviewText(context)

        setOnClickListener { view -> openPost(this, post, view) }
    }

    private fun openPost(view: MessagePostView, post: Post, viewClick: View) {
        // The post travels as an extra under a fixed key, so the receiving activity must read that
        // same key.
        val intent = Intent(view.context, PostActivity::class.java)
                .putExtra("com.alsarex.kontakt.adapter.FeedPostAdapter.post", post)

        view.context.startActivity(intent)
    }
}
