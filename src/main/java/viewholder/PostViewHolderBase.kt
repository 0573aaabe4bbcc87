/*
 * A row holder that keeps the post last set on it, readable by anyone but settable only through
 * setPost.
 */
package viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.model.Post

open class PostViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var boundPost: Post? = null

    val post: Post?
        get() = boundPost

    fun setPost(post: Post) {
        boundPost = post
    }
}
