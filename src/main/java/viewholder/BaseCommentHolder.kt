/*
 * A row holder that keeps the sub-comment it was last bound to; it is null until the first bind.
 */
package viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.model.SubComment

open class BaseCommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var subComment: SubComment? = null
        private set

    fun bindSubComment(subComment: SubComment) {
        this.subComment = subComment
    }
}
