/*
 * Shows a clickable row that tells how many of a post's comments are loaded, out of the post's
 * total comment count. The layout is inflated and bound once, at construction. After that, bind
 * may be called again and again to refresh the text and the click handler.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.navigation.getPlural
import com.alsarex.kontakt.navigation.getThemeDrawable
import com.alsarex.kontakt.navigation.getThemeTextColor

class MoreCommentsView : LinearLayoutCompat {

    @BindView(R.id.mLoadMoreText) lateinit var mLoadMoreText: TextView

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    /**
     * Inflation must come before ButterKnife.bind, because the bound TextView exists only once the
     * layout has been added to this view. attrs and defStyle are passed in but never read.
     */
    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        View.inflate(context, R.layout.view_more_comments, this)
        orientation = LinearLayoutCompat.VERTICAL
        ButterKnife.bind(this)
        ViewCompat.setBackground(this, context.getThemeDrawable(R.attr.selectableItemBackground))
        mLoadMoreText.setTextColor(context.getThemeTextColor())
    }

    fun bind(post: Post, listener: OnClickListener?) {

        var title: String = ""
        title += post.comments.size.toString() + " "
        title += " " + getPlural(post.comments.size, context.resources.getStringArray(R.array.number_last)) + " "
        title += " " + getPlural(post.comments.size, context.resources.getStringArray(R.array.number_comments)) + " "
        title += " " + context.getString(R.string.out_of_text)
        title += " " + post.comments_count

        mLoadMoreText.text = title

        // A null listener clears any earlier click handler.
        mLoadMoreText.setOnClickListener(listener)
    }
}
