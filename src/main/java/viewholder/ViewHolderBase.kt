/*
 * A row holder that keeps the comment last set on it, readable by anyone but settable only through
 * setComment.
 */
package viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.model.Comment

open class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var boundComment: Comment? = null

    val comment: Comment?
        get() = boundComment

    fun setComment(comment: Comment) {
        boundComment = comment
    }
}
