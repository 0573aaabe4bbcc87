/*
 * Shows a footer under a post's comments that reports how many comments are shown out of the
 * post's total, and passes taps on to a caller's listener. init inflates the layout and styles the
 * label once. bind sets the text and the listener for each post.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.resolveDrawableAttr
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Post

class CommentsFooterView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    private val commentsLabel: TextView

    init {
        View.inflate(context, R.layout.view_more_comments, this)
        orientation = LinearLayoutCompat.VERTICAL
        commentsLabel = findViewById(R.id.loadMoreText)
        // Gives the whole footer the theme's selectable background, but taps are handled only by
        // the label.
        ViewCompat.setBackground(this, context.resolveDrawableAttr(R.attr.selectableItemBackground))
        commentsLabel.setTextColor(context.getSelectedColor())
    }

    fun bind (post: Post, listener: View.OnClickListener?) {
        // Both pluralized words follow the loaded count, while the last number is the post's
        // total. For 3 of 10 this gives "3", the number_last form, the number_comments form, the
        // out-of text and then "10", separated by double spaces except before the total.
        val comment = post.comments.size.toString() + "  " + post.comments.size.pluralize(context.resources.getStringArray(R.array.number_last)) + "  " +
                post.comments.size.pluralize(context.resources.getStringArray(R.array.number_comments)) +
                "  " + context.getString(R.string.out_of_text) + " " + post.comments_count.toString()
        commentsLabel.text = comment
        // A null listener removes any listener set by an earlier bind.
        commentsLabel.setOnClickListener(listener)
    }
}
